/*
 * Handles the predefined created date field. A numeric script value becomes a date-time value, and
 * the first converted value is written as the document's creation time. For a new document it is
 * also written as the update time. The handler keeps the last document it wrote to, and it refuses
 * to take part in history events.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler

class CreatedHandler : PredefinedFieldHandler<Long>("created", FieldType.DATE_AND_TIME) {

    /**
     * Set only by setValuesToDocument; reading it earlier throws.
     */
    lateinit var document: XdProjectDocument

    override fun transformFromNumber(number: Number, path: String): DateTimeFieldValue = DateTimeFieldValue(number.toLong())

    override fun createNullValue(): DateTimeFieldValue = DateTimeFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        // first() throws if no value was converted, so a value is required here.
        val created = convertedValues.first()
        document.created = created
        // Existing documents keep their update time; a new document created at 1000 also gets
        // updated 1000.
        if (isDocumentNew) {
            document.updated = created
        }
        this.document = document
    }

    override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        // Created values cannot be replayed as history events, so any such request fails.
        throw UnsupportedOperationException("Field $fieldId is not supported in history")
    }
}
