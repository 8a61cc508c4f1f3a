/*
 * Handles the predefined "created" date-time field. Numbers become DateTimeFieldValue values.
 * Writing the field sets the document's creation time, also sets its update time on new documents,
 * and remembers the document. The field cannot be replayed as history events.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.User

class CreatedHandler : PredefinedFieldHandler<Long>(
    "created", FieldType.DATE_AND_TIME
) {

    /**
     * Reading this before setValuesToDocument has run throws UninitializedPropertyAccessException.
     */
    lateinit var document: XdProjectDocument

    override fun transformFromNumber(number: Number, path: String): DateTimeFieldValue =
        DateTimeFieldValue(number.toLong())

    override fun createNullValue(): DateTimeFieldValue = DateTimeFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        // Only the first converted value is used; an empty list throws NoSuchElementException.
        val timestamp = (convertedValues.first() as Number).toLong()
        document.created = timestamp
        // A new document gets updated equal to created, e.g. both 1000; on an existing document
        // only created changes.
        if (document.isNew) {
            document.updated = timestamp
        }
        this.document = document
    }

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        // Every call throws, so "created" can never be part of imported history.
        throw UnsupportedOperationException("Field $fieldName is not supported in history")
    }
}
