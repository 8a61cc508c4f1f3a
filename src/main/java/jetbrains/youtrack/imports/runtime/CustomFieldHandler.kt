/*
 * Handles imported values for project custom fields. processValues makes sure the named field
 * exists in the project, creating it from the schema prototype matched by external name if needed.
 * It then records whether the field is multi-valued and lets it be empty with a null value text.
 * findField later looks up the same field, repeats those changes and clears its defaults, and
 * setValuesToDocument writes the subclass's convertedValues to the issue through it.
 * asEventHandlers reads the multi flag, so processValues must run before it.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.XdGroupProjectCustomField
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.workflow.api.findFieldByName
import org.mozilla.javascript.IdScriptableObject

abstract class CustomFieldHandler<V : FieldValue, T>(fieldName: String) : FieldHandler<V>(fieldName) {
    /**
     * Set by processValues from the project field; until then it stays false, so asEventHandlers
     * builds single-value handlers.
     */
    private var multi: Boolean = false

    /**
     * Values already converted to the type the prototype stores; setValuesToDocument and
     * asEventHandlers read them.
     */
    internal abstract val convertedValues: Iterable<T>

    /**
     * Readable label used only in log messages.
     */
    private val XdProjectCustomField.hr: String
        get() = "field ${prototype.name} in project ${project.shortName}"

    override fun processValues(values: Iterable<V>, project: XdProject) {
        // Looks the field up by fieldName first; only when it is absent is a field created from
        // the prototype, and creation fails if no prototype matches.
        val existingField = project.findFieldByName(fieldName) ?: createProjectCustomField(project)
        multi = existingField.isMulti
        // Lets imported issues that have no value for this field be saved.
        if (!existingField.canBeEmpty) {
            existingField.canBeEmpty = true
            logger.info { "Updated ${existingField.hr} canBeEmpty: false -> true" }
        }

        // Only fills a missing text and keeps an existing one; for a fieldName of Priority the
        // text becomes "No Priority".
        if (existingField.nullValueText == null) {
            val defaultNullValue = "No $fieldName"
            existingField.nullValueText = defaultNullValue
            logger.info { "Updated ${existingField.hr} null value text:  null -> $defaultNullValue" }
        }
    }

    private fun createProjectCustomField(project: XdProject): XdProjectCustomField {
        return schema.findPrototypeByOriginalExternalName(fieldName)?.let {
            it.findOrCreateProjectCustomField(project)
        } ?: error("No prototype found by name $fieldName")
    }

    internal fun findField(project: XdProject): XdProjectCustomField {
        // Unlike processValues, this creates nothing: it throws a localized exception when the
        // prototype or its project field is missing.
        val prototype = schema.findPrototypeByOriginalExternalName(fieldName) ?: throw createException(null, "CustomFieldHandlers.No_field_could_be_found_by_external_name_{0}", fieldName)

        return prototype.getProjectCustomField(project)?.also { field ->
            if (!field.canBeEmpty) {
                field.canBeEmpty = true
                logger.info { "Updated project field \"${prototype.name}\", canBeEmpty: false -> true" }
            }
            if (field.nullValueText == null) {
                val defaultNullValue = "No ${prototype.name}"
                field.nullValueText = defaultNullValue
                logger.info { "Updated project field \"${prototype.name}\", nullValueText: null -> $defaultNullValue" }
            }
            // Defaults are cleared only for user, bundle and group fields; any other kind of field
            // keeps its defaults, but the message is still logged.
            if (field.defaultValues.isNotEmpty()) {
                when (field) {
                    is XdUserProjectCustomField -> field.defaultUsers.clear()
                    is XdBundleProjectCustomField -> field.defaultValues.clear()
                    is XdGroupProjectCustomField -> field.defaultValues.clear()
                }
                logger.info { "Updated project field \"${prototype.name}\", cleared all defaults values" }
            }
        } ?: throw createException(null, "CustomFieldHandlers.No_field_{0}_exists_in_project_{1}_External_field_name_is_{2}", prototype.name, project.shortName, fieldName)
    }

    override fun transformFromJs(no: Any, path: String): V {
        // The incoming object must be an IdScriptableObject, or the cast throws
        // ClassCastException.
        return transformFromJsObject(no as IdScriptableObject, path)
    }

    internal abstract fun transformFromJsObject(no: IdScriptableObject, path: String): V

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        val field = findField(document.project)
        // The cast assumes the document is an issue.
        field.prototype.setValues(document as XdIssue, convertedValues)
    }

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> {
        // Unchecked cast: the other handler is assumed to share T, and its converted values become
        // the added values.
        val that = addedValuesHandler as CustomFieldHandler<*, T>
        // Single-value handlers take only the first converted value of each handler, or null when
        // that list is empty.
        return listOf(
                if (multi) MultiFieldEventHandler(timestamp, author, document = document, fieldName = fieldName, values = convertedValues, addedValues = that.convertedValues)
                else SingleFieldEventHandler(timestamp, author, document = document, fieldName = fieldName, value = convertedValues.firstOrNull(), addedValue = that.convertedValues.firstOrNull())
        )
    }
}
