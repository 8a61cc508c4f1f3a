/*
 * Handles the predefined summary field as plain text, writing it onto the document and recording
 * summary changes as one property event.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.StringFieldValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.PropertyEventHandler

class SummaryHandler : PredefinedFieldHandler<String>("summary", FieldType.STRING) {
    /**
     * A numeric summary becomes its text, so 42 gives "42".
     */
    override fun transformFromNumber(number: Number, path: String) =
        StringFieldValue(number.toString())

    override fun createNullValue() = StringFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        // Needs at least one non-null value, since first() throws on an empty list; later values
        // are ignored.
        document.summary = convertedValues.first()
    }

    override fun asEventHandlers(
        path: String,
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ) =
        listOf(PropertyEventHandler(
            path,
            timestamp,
            author,
            target = document,
            propertyName = fieldId,
            oldValue = convertedValues.firstOrNull(),
            newValue = (addedValuesHandler as SummaryHandler).convertedValues.firstOrNull()
        ))
}
