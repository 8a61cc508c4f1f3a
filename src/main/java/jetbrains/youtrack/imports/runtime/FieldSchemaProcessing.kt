/*
 * Builds, from a batch of import documents, a map from each custom field id to its field type,
 * then finds or creates the matching project custom fields. extractFieldSchema reads three sources
 * per document: the field infos carried by its project value, its current field values, and,
 * unless history is disabled, the added and removed values of each history change. Each source
 * yields a FieldDeclaration that updateWith merges into one shared map, throwing on clashing types
 * or names. For every document, assertDocTypeFields and assertRequiredFields run before any of its
 * values are read. The lookup or creation of custom fields happens in one transaction, and only
 * after every document has passed.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.getSize
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentFieldValue
import jetbrains.youtrack.imports.api.DocumentFieldValues
import jetbrains.youtrack.imports.api.DocumentFieldValuesStringPresentation
import jetbrains.youtrack.imports.api.FieldChange
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.ProjectFieldInfo
import jetbrains.youtrack.imports.api.ProjectValue
import jetbrains.youtrack.imports.misc.createComplexException
import jetbrains.youtrack.imports.misc.createException
import kotlin.reflect.KProperty1

/**
 * Any exception thrown for any document aborts the call before the transactional step, so nothing
 * is looked up or created for a partly invalid batch.
 */
fun extractFieldSchema(
    docType: DocType,
    docs: List<Document>,
    xdProject: XdProject,
    disableHistory: Boolean
): Map<FieldId, FieldType> {
    // A LinkedHashMap keeps field ids in first-seen order; filterKeys and toMap keep that order in
    // the returned map.
    val fieldSchema: MutableMap<FieldId, FieldDeclaration> = LinkedHashMap()

    for (doc in docs) {
        importDocumentFieldsLogger.trace { "${doc.notNullKey}: extracting field values" }

        // Both checks throw on failure, so a document with a disallowed field or a missing
        // required field stops extraction before its values are merged.
        assertDocTypeFields(doc, docType)
        assertRequiredFields(doc, docType)

        // Special case for project fields
        doc.fields?.get("project")?.let { docFieldValueType ->
            (docFieldValueType as DocumentFieldValue<*>).values.firstOrNull()?.let { predefinedFieldValue ->
                val projectValue = predefinedFieldValue as ProjectValue
                // Only the first value of the "project" field is read. Each field info it declares
                // contributes a name and a privacy flag, which plain field values never supply.
                // The info's index goes into the location path used in error messages.
                projectValue.fields?.forEachIndexed { index, fieldInfo ->
                    val locDescr = LocationDescriptor(
                        doc.notNullKey,
                        "{Issue ${doc.notNullKey}}.fields[project].values[0].fields[${index}]"
                    )
                    // These declarations are merged before the document's own values, so a
                    // declared name is stored before nameless value declarations are merged into
                    // the same entry.
                    extractAndCheckFromProjectFieldValue(fieldSchema, fieldInfo, locDescr)
                }
            }
        }

        // General case for other fields
        doc.fields?.forEach { (fieldId, valuesPresentation) ->
            valuesPresentation?.let {
                // Null presentations are skipped and add no declaration. The "project" field
                // itself also passes through here like any other field.
                val locDescr = LocationDescriptor(doc.notNullKey, "{Issue ${doc.notNullKey}}.fields[${fieldId}]")
                extractAndCheckFromFieldValue(fieldSchema, valuesPresentation, fieldId, locDescr)
            }
        }

        // Fields in history
        if (!disableHistory) {
            // With history enabled, values that appear only in past changes still shape the
            // schema. A type that differs from current values makes the batch fail.
            doc.history?.forEach { historyItem ->
                historyItem.fieldChanges.entries.forEachIndexed { index, (fieldId, fieldChange: FieldChange) ->
                    val locDescr = if (historyItem.id != null) {
                        // The path uses the history item's id when it has one.
                        LocationDescriptor(
                            doc.notNullKey,
                            "{Issue ${doc.notNullKey}}.history[id=${historyItem.id}].fieldChanges[${fieldId}]"
                        )
                    } else {
                        // Without an id, the index is the entry's position within this item's
                        // fieldChanges, not the item's position in the history.
                        LocationDescriptor(
                            doc.notNullKey,
                            "{Issue ${doc.notNullKey}}.history[${index}].fieldChanges[${fieldId}]"
                        )
                    }
                    // Added and removed values are checked in the same way, so a removed value of
                    // another type conflicts just as a current value would.
                    fieldChange.addedValues?.let {
                        extractAndCheckFromFieldValue(fieldSchema, it, fieldId, locDescr)
                    }
                    fieldChange.removedValues?.let {
                        extractAndCheckFromFieldValue(fieldSchema, it, fieldId, locDescr)
                    }
                }
            }
        }
    }

    return transactional {
        val importBinderXdProjectCustomField = ImportBinderXdProjectCustomField(xdProject, false)

        // Predefined field ids are left out of the result, so the map holds only ids that
        // findPredefinedField does not know.
        fieldSchema
            .filterKeys { findPredefinedField(it) == null }
            .map {
                val declaration = it.value
                // A field seen only in plain values has no declared name, so its id is used as the
                // name.
                val fieldName = declaration.name ?: it.key
                val projectFieldInfo = ProjectFieldInfo(
                    id = it.key, name = fieldName, type = declaration.type,
                    multiValue = declaration.multi, isPrivate = declaration.isPrivate
                )
                // Each id is mapped to the fieldType reported by the found or created entity, not
                // directly to the declared type.
                it.key to importBinderXdProjectCustomField.findOrCreateXdEntity(projectFieldInfo).fieldType
            }.toMap()
    }
}

/**
 * No checks against predefined fields happen here. A type or name that disagrees with earlier
 * declarations is caught only inside updateWith.
 */
private fun extractAndCheckFromProjectFieldValue(
    declarations: MutableMap<FieldId, FieldDeclaration>,
    fieldInfo: ProjectFieldInfo,
    locationDescriptor: LocationDescriptor
) {
    val fieldId = fieldInfo.id
    val fieldName = fieldInfo.name
    val type = fieldInfo.type
    val multi = fieldInfo.multiValue
    val isPrivate = fieldInfo.isPrivate
    updateWith(
        declarations, fieldId,
        FieldDeclaration(locationDescriptor.docKey, locationDescriptor.location, fieldName, type, multi, isPrivate)
    )
}

/**
 * Derives a type and a multi-value flag from one set of values and merges them as a nameless,
 * non-private declaration. Predefined fields are checked for type and for cardinality on the way.
 */
private fun extractAndCheckFromFieldValue(
    declarations: MutableMap<FieldId, FieldDeclaration>,
    valuesPresentation: DocumentFieldValues,
    fieldId: FieldId,
    locationDescriptor: LocationDescriptor
) {
    val predefinedField = findPredefinedField(fieldId)
    var type: FieldType? = null
    var multi: Boolean?
    when (valuesPresentation) {
        is DocumentFieldValuesStringPresentation -> {
            // A predefined single-value field given, for example, two strings is rejected, since
            // two is more than one.
            if (valuesPresentation.values.getSize() > 1 && predefinedField != null && !predefinedField.multi) {
                throw createComplexException(
                    null,
                    locationDescriptor.location +
                            ": predefined field contain multi values, but should be singular",
                    "ImportProcedure.Issue_{0}_predefined_field_{1}_should_be_singular_but_has_{2}_values",
                    locationDescriptor.docKey,
                    fieldId,
                    valuesPresentation.values.getSize()
                )
            }
            // String presentations leave type null. In updateWith, null never conflicts and never
            // replaces a stored type.
            multi = valuesPresentation.values.getSize() > 1
        }
        is DocumentFieldValue<*> -> {
            // Returning here records no declaration at all. A field that only ever has empty
            // values gets no entry unless some other source declares it.
            if (valuesPresentation.values.getSize() == 0) {
                // empty values don't determine type or multi-value status
                return
            }

            // The first value's type is the reference that the predefined field and the remaining
            // values are checked against.
            type = valuesPresentation.values.first().type

            if (predefinedField != null && type != predefinedField.type) {
                val expectedType = predefinedField.type.typeName
                val actualType = type.typeName
                throw createComplexException(
                    null,
                    locationDescriptor.location + ": predefined field is assigned to " +
                            actualType + ", but should be " + expectedType,
                    "ImportProcedure.Issue_{0}_incorrect_value_type_{1}_of_predefined_field_{2}_Should_be_{3}",
                    locationDescriptor.docKey,
                    actualType,
                    fieldId,
                    expectedType
                )
            }
            if (valuesPresentation.values.getSize() > 1 && predefinedField != null && !predefinedField.multi) {
                throw createComplexException(
                    null,
                    locationDescriptor.location + ": predefined field is multivalue, but has to be singular",
                    "ImportProcedure.Issue_{0}_predefined_field_{1}_should_be_singular_but_has_{2}_values",
                    locationDescriptor.docKey,
                    fieldId,
                    valuesPresentation.values.getSize()
                )
            }
            // For values typed [A, A, B], subtracting the first type leaves {B}, so the exception
            // lists B as the other type.
            val otherTypes = valuesPresentation.values.map { it.type }.toSet() - listOf(type)
            if (otherTypes.isNotEmpty()) {
                val actualTypes = valuesPresentation.values.joinToString { it.type.typeName }
                val expectedType = type.typeName
                throw createComplexException(
                    null,
                    locationDescriptor.location + ": field has values of type " + actualTypes +
                            " , but has to be " + expectedType,
                    "ImportProcedure.Issue_{0}_values_of_field_{1}_have_different_types_First_value_type_is_{2}_other_types_are_{3}",
                    locationDescriptor.docKey, fieldId, expectedType,
                    otherTypes.joinToString { it.typeName }
                )
            }
            multi = valuesPresentation.values.getSize() > 1
        }
        else -> {
            // Only the two presentation types above are accepted; any other subtype throws.
            throw IllegalArgumentException("Unknown IssueFieldValues descendant")
        }
    }
    // Both branches that reach this call assign multi, so the non-null assertion holds. A false
    // isPrivate cannot clear a true flag, because updateWith ORs the flags.
    updateWith(
        declarations, fieldId,
        FieldDeclaration(locationDescriptor.docKey, locationDescriptor.location, null, type, multi!!, false)
    )
}

private fun assertRequiredFields(doc: Document, docType: DocType) {
    // Starts from every required name for the document type and removes each one the document
    // fills. Whatever remains is reported as missing.
    val missingRequiredFieldNamesLowercased: MutableSet<String> = when (docType) {
        DocType.ISSUE -> {
            REQUIRED_ISSUE_FIELD_NAMES_LOWERCASED
        }
        DocType.ARTICLE -> {
            REQUIRED_ARTICLE_FIELD_NAMES_LOWERCASED
        }
    }.toMutableSet()

    doc.fields?.forEach { (fieldId, valuesPresentation) ->
        when (valuesPresentation) {
            is DocumentFieldValuesStringPresentation -> {
                // Only the first string counts: a field whose values are ["", "x"] is still
                // treated as missing.
                val str = valuesPresentation.values.firstOrNull()
                if (str != null && !str.isBlank()) {
                    // Matching is case-insensitive because both the required names and the field
                    // ids are compared in lower case.
                    missingRequiredFieldNamesLowercased.remove(fieldId.lowercase())
                }
            }
            is DocumentFieldValue<*> -> {
                if (valuesPresentation.values.getSize() > 0) {
                    missingRequiredFieldNamesLowercased.remove(fieldId.lowercase())
                }
            }
        }
    }

    if (missingRequiredFieldNamesLowercased.isNotEmpty()) {
        throw createException(
            null,
            "ImportProcedure.Issue_{0}_the_following_required_fields_are_missing_{1}", doc.notNullKey,
            missingRequiredFieldNamesLowercased.joinToString { findPredefinedField(it)?.fieldId ?: "" }
        )
    }
}

/**
 * Checks the field ids allowed for each document type, throwing on the first field id that is not
 * allowed.
 */
private fun assertDocTypeFields(doc: Document, docType: DocType) {
    doc.fields?.keys?.forEach { fieldId ->
        if (docType == DocType.ISSUE) {
            // For issues, unknown ids pass as custom fields. Only predefined fields not flagged as
            // issue fields are rejected.
            val predefinedField = findPredefinedField(fieldId)
            if (predefinedField != null && !predefinedField.issueField) {
                throw createException(
                    null,
                    "ImportProcedure.Issue_{0}_Field_{1}_is_not_a_valid_issue_field", doc.key, fieldId
                )
            }
        }
        if (docType == DocType.ARTICLE) {
            // For articles, every field id must be one of the predefined article field names,
            // compared in lower case.
            if (fieldId.lowercase() !in PREDEFINED_ARTICLE_FIELD_NAMES_LOWERCASED) {
                throw createException(
                    null,
                    "ImportProcedure.Article_{0}_Field_{1}_is_not_a_valid_article_field", doc.key, fieldId
                )
            }
        }

    }
}

/**
 * Merges a new declaration into the entry for fieldId. The first declaration is stored as is;
 * later ones either throw on a type or name conflict or are folded into the stored one.
 */
private fun updateWith(
    declarations: MutableMap<FieldId, FieldDeclaration>,
    fieldId: FieldId,
    newDeclaration: FieldDeclaration
) {
    if (!declarations.containsKey(fieldId)) {
        declarations[fieldId] = newDeclaration
    } else {
        val oldDeclaration =
            declarations[fieldId] ?: throw IllegalStateException("Should not have got here")
        // A type conflict needs both types to be non-null and different, so string-only
        // declarations (type null) never conflict with typed ones.
        if (hasConflict(oldDeclaration, newDeclaration, FieldDeclaration::type)) {
            val oldTypeName = oldDeclaration.type?.typeName
            val newTypeName = newDeclaration.type?.typeName
            throw createComplexException(
                null,
                oldDeclaration.location + ": values for the " + fieldId + " field are " +
                        "stored as " + oldTypeName + ", while values for the same field in " +
                        newDeclaration.location + " are stored as " + newTypeName + ".",
                "ImportProcedure.In_issue_{0}_values_of_field_{1}_have_type_{2}_while_in_issue_{3}_the_values_have_type_{4}", oldDeclaration.docKey, fieldId, oldTypeName, newDeclaration.docKey, newTypeName
            )
        }

        // A name conflict needs two non-null names, for example two documents whose project values
        // give the same id different names.
        if (hasConflict(oldDeclaration, newDeclaration, FieldDeclaration::name)) {
            throw createComplexException(
                null,
                oldDeclaration.location + ": name of the " + fieldId + " field is declared as '" +
                        oldDeclaration.name + "', while name for the same field in " +
                        newDeclaration.location + " is declared as '" + newDeclaration.name + "'.",
                "ImportProcedure.Issue_{0}_Field_{1}_is_not_a_valid_issue_field", newDeclaration.docKey, fieldId
            )

        }

        // Merging happens when type, name, multi or isPrivate differ; an equal declaration leaves
        // the stored one unchanged.
        if (oldDeclaration.type != newDeclaration.type || oldDeclaration.name != newDeclaration.name ||
            oldDeclaration.multi != newDeclaration.multi || oldDeclaration.isPrivate != newDeclaration.isPrivate) {
            // When the stored declaration had no type, the key and location are taken from the new
            // one. The stored location then points at the newest declaration rather than the
            // first.
            val docKey = if (oldDeclaration.type != null)
                oldDeclaration.docKey ?: newDeclaration.docKey
            else newDeclaration.docKey
            val location = if (oldDeclaration.type != null)
                oldDeclaration.location ?: newDeclaration.location
            else newDeclaration.location
            // Names and types are taken first-non-null, and hasConflict has already ensured that
            // any two non-null values are equal.
            val name = oldDeclaration.name ?: newDeclaration.name
            val type = oldDeclaration.type ?: newDeclaration.type
            // Multi and isPrivate only turn on: once any source has more than one value or marks
            // the field private, the merged declaration keeps it.
            val multi = oldDeclaration.multi || newDeclaration.multi
            val isPrivate = oldDeclaration.isPrivate || newDeclaration.isPrivate
            declarations[fieldId] = FieldDeclaration(docKey, location, name, type, multi, isPrivate)
        }
    }
}

// A null value on either side never counts as a conflict
private fun hasConflict(
    old: FieldDeclaration,
    declaration: FieldDeclaration,
    prop: KProperty1<FieldDeclaration, Any?>
): Boolean {
    // The same property is read from both declarations by reflection. For example, a type of null
    // against a type X returns false, while X against a different Y returns true.
    val oldValue = prop.get(old)
    val declarationValue = prop.get(declaration)
    return oldValue != null && declarationValue != null && oldValue != declarationValue
}
