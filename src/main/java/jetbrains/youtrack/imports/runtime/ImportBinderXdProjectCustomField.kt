/*
 * Binds an imported project field description to a custom field of one project and returns that
 * field. Lookup runs in a fixed order: the import schema's cache (by external id, and optionally
 * by name), then the project's fields already carrying an external id, then a search by name that
 * reuses, attaches or creates a prototype under a unique name. Fields found by external id or by
 * name are registered in the schema so later lookups hit the cache. Every returned field passes
 * through resetForImport. A declared type that differs from an existing field's prototype type
 * aborts the import with an exception.
 */
package jetbrains.youtrack.imports.runtime

import java.util.Locale

import jetbrains.charisma.customfields.common.MoveProjectUtil
import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.parser.NameValidationService
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.customfields.persistence.fields
import jetbrains.charisma.customfields.persistence.getProjectCustomField
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.ProjectFieldInfo
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.findUniqueName
import jetbrains.youtrack.scripts.persistent.externalId

import kotlinx.dnq.query.asSequence

class ImportBinderXdProjectCustomField(
  private val xdProject: XdProject,
  private val skipCacheByNameLookup: Boolean
) : ImportBinder<ProjectFieldInfo, XdProjectCustomField> {

  /**
   * Snapshot of the project's fields keyed by external id, taken once at construction; fields
   * bound later by this binder are not added here, and if two fields share an id, toMap keeps the
   * last one.
   */
  private val cachedBoundProjectFields = xdProject.fields
    .asSequence()
    .mapNotNull { field ->
      field.externalId?.let { id -> id to field }
    }
    .toMap()

  /**
   * The cache step comes first because the schema already maps the field; the external-id step and
   * the name-based step both register their result in the schema so the next call with the same id
   * returns from the cache.
   */
  override fun findOrCreateXdEntity(value: ProjectFieldInfo): XdProjectCustomField {
    importDocumentFieldsLogger.trace { "Looking for a field ${value.hr} in project '${xdProject.displayName}'" }
    val externalId = value.id
    val externalName = value.name

    findCachedField(value)?.also { cachedField ->
      resetForImport(cachedField)
      return cachedField
    }

    findFieldByExternalId(value)?.also { externalIdField ->
      resetForImport(externalIdField)
      schema.storeField(externalId, externalName, externalIdField)
      return externalIdField
    }

    // Stamping the external id marks the field as bound, so isNotBoundToOtherExternalId rejects it
    // for other imported fields and later binders pick it up in their snapshot.
    return findOrCreateField(value).also { nonCachedField ->
      nonCachedField.externalId = externalId
      resetForImport(nonCachedField)
      schema.storeField(externalId, externalName, nonCachedField)
    }
  }

  private fun String.unforbid(): String = NameValidationService.unforbidName(this)

  /**
   * Message placeholders take the imported name and type first, then the existing field's type
   * ({2}) before its name ({3}), hence the swapped argument order.
   */
  private fun createTypeMismatch(
    expectedFieldName: String,
    expectedFieldType: String,
    actualFieldName: String,
    actualFieldType: String
  ) = createException(
    null,
    "ImportProcedure.Type_of_values_of_field_{0}_is_{1}_and_does_not_match_type_{2}_of_existing_custom_field_{3}",
    expectedFieldName, expectedFieldType, actualFieldType, actualFieldName
  )

  private fun getFieldBindingInfo(source: ProjectFieldInfo, target: XdProjectCustomField) =
    "${source.hr} -> ${target.info}"

  private fun getFieldErrorBindingInfo(source: ProjectFieldInfo, target: XdProjectCustomField) =
    "${source.hr} -X ${target.info}"

  private fun findAssertedFieldInCache(value: ProjectFieldInfo): XdProjectCustomField? {
    // The name fallback is skipped when skipCacheByNameLookup is set, so only an exact external id
    // match counts.
    val cachedProjectField = schema.findFieldByExternalId(xdProject, value.id)
      ?: if (skipCacheByNameLookup) null else schema.findFieldByExternalName(xdProject, value.name)

    // A name-based hit is dropped when the imported id differs from both the imported name and the
    // cached field's external id; e.g. id "12", name "Priority", cached field bound to id "7"
    // gives null, and the search moves on to the next step.
    if (cachedProjectField != null && (value.id != value.name) && (value.id != cachedProjectField.externalId)) {
      return null
    }

    if (cachedProjectField != null) {
      value.type?.let { fieldType ->
        val cachedFieldPrototype = cachedProjectField.prototype
        // Types are compared without cardinality, so a single-valued import matches a multi-valued
        // field of the same kind.
        val expectedTypeName = fieldType.ytfyWithoutCardinality()
        val cachedTypeName = cachedFieldPrototype.simpleType
        if (cachedTypeName != expectedTypeName) {
          throw createTypeMismatch(value.name, expectedTypeName, cachedFieldPrototype.name, cachedTypeName)
        }
      }
    }
    return cachedProjectField
  }

  private fun findAssertedFieldByExternalId(value: ProjectFieldInfo): XdProjectCustomField? {
    // Only fields present in the construction-time snapshot are found here.
    val boundField = cachedBoundProjectFields[value.id] ?: return null
    val fieldType = value.type
    if (fieldType != null) {
      val boundFieldPrototype = boundField.prototype
      val expectedTypeName = fieldType.ytfyWithoutCardinality()
      val boundTypeName = boundFieldPrototype.simpleType
      if (expectedTypeName != boundTypeName) {
        throw createTypeMismatch(value.name, expectedTypeName, boundFieldPrototype.name, boundTypeName)
      }

      // bound field is single-valued but multiple values are imported: move the project to a multi-value prototype
      if (!boundFieldPrototype.isMultiValue && value.multiValue) {
        // Simple types have no multi-value form, so the mismatch reports the expected type with a
        // "[*]" suffix.
        if (fieldType.simple) {
          throw createTypeMismatch(value.name, "$expectedTypeName[*]", boundFieldPrototype.name, boundFieldPrototype.type.name)
        }

        // The project is moved to a multi-value prototype with the bound prototype's name, reusing
        // one if it exists, and the project's field on that prototype is returned instead of the
        // old bound field.
        val targetType = customFieldTypesManager.getType(fieldType.ytfy(true))
        val targetPrototype = findOrCreateNewPrototype(value, boundFieldPrototype.name, targetType)
        MoveProjectUtil.moveProjectsRaw(listOf(xdProject), boundFieldPrototype, targetPrototype, null)
        return targetPrototype.findOrCreateProjectCustomField(xdProject)
      }

      return boundField
    }

    // Without a declared type the bound field is taken as it is.
    return boundField
  }

  /**
   * A field with no external id is free to be bound to the current imported field.
   */
  private fun isNotBoundToOtherExternalId(field: XdProjectCustomField) = field.externalId == null

  private fun findOrCreateNewPrototype(value: ProjectFieldInfo, suggestedName: String, type: CustomFieldType<*, *>): XdCustomFieldPrototype {
    // An existing prototype with the same name and type is reused as is; only a new one gets its
    // visibility set.
    val prototype = XdCustomFieldPrototype.findPrototype(suggestedName, type)

    return if (prototype != null) {
      prototype
    } else {
      val justCreatedPrototype = XdCustomFieldPrototype.new(suggestedName, type)

      val lowerCaseName = justCreatedPrototype.name.lowercase(Locale.ROOT)
      // Visible by default when the lowercased name contains any listed word, e.g. "Bug Status"
      // becomes "bug status", which contains "status".
      justCreatedPrototype.defaultVisibility = FIELDS_TO_BE_DISPLAYED_BY_DEFAULT.any { lowerCaseName.contains(it) }
      importPersistenceLogger.info { "Created new prototype for ${value.hr} -> ${justCreatedPrototype.info}" }
      justCreatedPrototype
    }
  }

  /**
   * Returns null when the project already has a field for this prototype, so the caller falls
   * through to the next option.
   */
  private fun tryToAttachFieldToProject(prototype: XdCustomFieldPrototype): XdProjectCustomField? {
    if (prototype.getProjectCustomField(xdProject) == null) {
      return prototype.createProjectCustomFieldWithoutDefaults(xdProject)
    }
    return null
  }

  private fun findCachedField(value: ProjectFieldInfo): XdProjectCustomField? {
    findAssertedFieldInCache(value)?.also { cachedField ->
      importDocumentFieldsLogger.trace { "Found field in cache, ${getFieldBindingInfo(value, cachedField)}" }
      return cachedField
    }

    return null
  }

  private fun findFieldByExternalId(value: ProjectFieldInfo): XdProjectCustomField? {
    findAssertedFieldByExternalId(value)?.also { externalIdField ->
      importDocumentFieldsLogger.trace { "Found field bound by external id, ${getFieldBindingInfo(value, externalIdField)}" }
      return externalIdField
    }

    return null
  }

  /**
   * Returning null tells findOrCreateField to reject this candidate name and try another.
   * Predefined names and names already known to the schema are rejected at once; then an
   * exact-type prototype, a multi-value variant, and finally a new prototype are tried.
   */
  internal fun tryToFindOrCreateField(value: ProjectFieldInfo, suggestedName: String, requestedType: FieldType): XdProjectCustomField? {
    if (predefinedFieldService.isPredefinedFieldName(suggestedName)) {
      return null
    }

    if (schema.findFieldByInternalName(xdProject, suggestedName) != null) {
      return null
    }

    val customFieldType = customFieldTypesManager.getType(requestedType.ytfy(value.multiValue))
    val existingPrototype = XdCustomFieldPrototype.findPrototype(suggestedName, customFieldType)
    var existingPrototypeBound = false
    if (existingPrototype != null) {
      val existingField = xdProject.getProjectCustomField(existingPrototype)
      if (existingField != null) {
        if (isNotBoundToOtherExternalId(existingField)) {
          importDocumentFieldsLogger.trace { "Found unbound existing field, ${getFieldBindingInfo(value, existingField)}" }
          return existingField
        }
        existingPrototypeBound = true
      }
    }

    // The multi-value variant is looked up only when no exact prototype exists, the import is
    // single-valued and the type allows multiple values; e.g. a single ENUM "Priority" with only a
    // multi-enum "Priority" prototype binds to that one.
    val existingMultiPrototype =
      if (existingPrototype == null && !value.multiValue && requestedType in TYPES_ALLOWING_MULTI_VALUE) {
        customFieldType.let { withoutMultiType ->
          customFieldTypesManager.getType(requestedType.ytfy(true)).let { withMultiType ->
            if (withMultiType != withoutMultiType) XdCustomFieldPrototype.findPrototype(suggestedName, withMultiType) else null
          }
        }
      } else {
        null
      }

    var existingMultiPrototypeBound = false
    if (existingMultiPrototype != null) {
      val existingMultiField = xdProject.getProjectCustomField(existingMultiPrototype)
      if (existingMultiField != null) {
        if (isNotBoundToOtherExternalId(existingMultiField)) {
          importDocumentFieldsLogger.trace { "Found unbound existing multi field, ${getFieldBindingInfo(value, existingMultiField)}" }
          return existingMultiField
        }
        existingMultiPrototypeBound = true
      }
    }

    // Reaching here with a same-named project field means its type did not fit, so the name is
    // rejected.
    val existingFieldWithSameName = XdProjectCustomField.findProjectCustomField(suggestedName, xdProject)
    if (existingFieldWithSameName != null) {
      importDocumentFieldsLogger.trace {
        "Did not use attached field due to unsuitable type, ${getFieldErrorBindingInfo(value, existingFieldWithSameName)}"
      }
      return null
    }

    if (!existingPrototypeBound && existingPrototype != null) {
      tryToAttachFieldToProject(existingPrototype)?.also { attachedField ->
        attachedField.isPrivate = value.isPrivate
        importPersistenceLogger.info { "Attached field ${getFieldBindingInfo(value, attachedField)} as a private to ${attachedField.project.info}" }
        return attachedField
      }
    }
    if (!existingMultiPrototypeBound && existingMultiPrototype != null) {
      tryToAttachFieldToProject(existingMultiPrototype)?.also { attachedMultiField ->
        importPersistenceLogger.info { "Attached existed multivalue field ${getFieldBindingInfo(value, attachedMultiField)} to ${xdProject.info}" }
        attachedMultiField.isPrivate = value.isPrivate
        return attachedMultiField
      }
    }

    // A prototype is created only when neither variant exists; if one exists but is bound or
    // already attached, null forces another name.
    if (existingPrototype == null && existingMultiPrototype == null) {
      return findOrCreateNewPrototype(value, suggestedName, customFieldType).createProjectCustomFieldWithoutDefaults(xdProject).also {
        importPersistenceLogger.info { "Attached new field ${getFieldBindingInfo(value, it)} to ${it.project.info}" }
        it.isPrivate = value.isPrivate
      }
    }

    return null
  }

  private fun findOrCreateField(value: ProjectFieldInfo): XdProjectCustomField {
    // Fields without a declared type are treated as strings.
    val requestedFieldType = value.type ?: FieldType.STRING
    val requestedFieldName = value.name.unforbid()
    var resultField: XdProjectCustomField? = null

    // The predicate both tests a candidate name and records the field it produced, so resultField
    // holds the field for the accepted name.
    findUniqueName(
      requestedFieldName,
      localizer.localizedMsg("Fields.project_field")
    ) { suggestedFieldName ->
      tryToFindOrCreateField(value, suggestedFieldName, requestedFieldType).also { resultField = it } != null
    }

    // The assertion holds only if some candidate name was accepted by the predicate.
    return resultField!!
  }

  /**
   * Prepares a field to receive imported values: it must allow empty values, needs a text for the
   * empty value, and must not fill in defaults.
   */
  private fun resetForImport(field: XdProjectCustomField) {
    if (!field.canBeEmpty) {
      field.canBeEmpty = true
      importPersistenceLogger.debug { "Updated project field ${field.info}, canBeEmpty: false -> true" }
    }

    if (field.nullValueText == null) {
      // e.g. a prototype named "Priority" gives "No Priority".
      val newNullValueText = "No ${field.prototype.name}"
      field.nullValueText = newNullValueText
      importPersistenceLogger.debug { "Updated project field ${field.info}, nullValueText: null -> $newNullValueText" }
    }

    if (field.defaultValues.isNotEmpty()) {
      // User fields keep their defaults in defaultUsers, so that set is cleared for them; bundle
      // and group fields clear defaultValues.
      when (field) {
        is XdUserProjectCustomField -> field.defaultUsers.clear()
        is XdBundleProjectCustomField -> field.defaultValues.clear()
          is XdGroupProjectCustomField -> field.defaultValues.clear()
      }

      importPersistenceLogger.debug { "Updated project field ${field.info}, cleared all defaults values" }
    }
  }

  companion object {

    /**
     * Types whose single-valued import may bind to an existing multi-value prototype of the same
     * name.
     */
    private val TYPES_ALLOWING_MULTI_VALUE = setOf(
      FieldType.USER,
      FieldType.GROUP,
      FieldType.BUILD,
      FieldType.ENUM,
      FieldType.OWNED,
      FieldType.VERSION
    )

    /**
     * Matched as substrings of the lowercased prototype name, not as whole names.
     */
    private val FIELDS_TO_BE_DISPLAYED_BY_DEFAULT = setOf("state", "status", "type", "responsible", "assignee")
  }
}
