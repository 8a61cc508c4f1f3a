/*
 * Reads the imported updated timestamp as a date-time value and writes it to any project document,
 * while refusing to take part in history replay.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler

class UpdatedHandler : PredefinedFieldHandler<Long>("updated", FieldType.DATE_AND_TIME) {

    /**
     * Fractional numbers are truncated by toLong, so 1.9 becomes 1.
     */
    override fun transformFromNumber(number: Number, path: String) = DateTimeFieldValue(number.toLong())

    override fun createNullValue() = DateTimeFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        // Only the first value is used; first() throws NoSuchElementException when convertedValues
        // is empty.
        document.updated = convertedValues.first()
    }

    /**
     * Throws instead of returning an empty list, so any history entry for this field stops the
     * import.
     */
    override fun asEventHandlers(
        path: String,
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): List<EventHandler> =
        throw UnsupportedOperationException("Field $fieldId is not supported in history")
}
