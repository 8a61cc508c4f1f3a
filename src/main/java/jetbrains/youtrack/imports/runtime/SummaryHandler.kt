/*
 * Handles the issue summary as a predefined string field. Numeric input becomes its decimal
 * string, and a missing value becomes a StringFieldValue holding null. The first converted value
 * is written to the document's summary. For history, one property change event pairs this
 * handler's first value, as the old value, with the first value of the handler passed in as added
 * values, as the new value.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.StringFieldValue
import jetbrains.youtrack.imports.api.User
import kotlinx.dnq.XdEntity

internal class SummaryHandler : PredefinedFieldHandler<String>("summary", FieldType.STRING) {
    override fun transformFromNumber(number: Number, path: String) = StringFieldValue(number.toString())

    override fun createNullValue(): StringFieldValue = StringFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        document.summary = convertedValues.first()
    }

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        // The cast throws ClassCastException unless the added-values handler is also a
        // SummaryHandler; it shadows the parameter so its convertedValues can be read.
        val addedValuesHandler = addedValuesHandler as SummaryHandler
        return listOf(
            PropertyEventHandler(
                timestamp = timestamp,
                user = author,
                entity = document as XdEntity,
                property = fieldName,
                oldValue = convertedValues.first(),
                newValue = addedValuesHandler.convertedValues.first()
            )
        )
    }
}
