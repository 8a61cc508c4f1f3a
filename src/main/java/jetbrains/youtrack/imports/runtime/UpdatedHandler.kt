/*
 * Handles the issue's updated timestamp as a predefined date-time field. Numbers go through
 * toLong, so a fractional value such as 1.9 becomes 1. The first converted value is written to
 * document.updated.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.User

internal class UpdatedHandler : PredefinedFieldHandler<Long>("updated", FieldType.DATE_AND_TIME) {
    override fun transformFromNumber(number: Number, path: String) = DateTimeFieldValue(number.toLong())

    override fun createNullValue(): DateTimeFieldValue = DateTimeFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        document.updated = convertedValues.first()
    }

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        // This field has no history representation, so any request for its events throws.
        throw UnsupportedOperationException("Field $fieldName is not supported in history")
    }
}
