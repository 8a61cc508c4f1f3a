/*
 * Maps an imported text description field: numbers become text, null becomes an empty text value,
 * and the first converted value either sets the document description or feeds one property-change
 * event.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.TextFieldValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.PropertyEventHandler

abstract class AbstractDescriptionHandler
    (id: String) : PredefinedFieldHandler<String>(id, FieldType.TEXT) {

    override fun transformFromNumber(number: Number, path: String): TextFieldValue =
        TextFieldValue(number.toString())

    override fun createNullValue(): TextFieldValue {
        return TextFieldValue(null)
    }

    // Only the first converted value is used; with none, firstOrNull yields null and the
    // description is cleared.
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        document.description = convertedValues.firstOrNull()
    }

    // addedValuesHandler must be an AbstractDescriptionHandler or the cast throws
    // ClassCastException; the single event gets this handler's first value, then the added
    // handler's first value.
    override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        return listOf(
            PropertyEventHandler(
                path,
                timestamp,
                author,
                null,
                document,
                XdProjectDocument::description.name,
                convertedValues.firstOrNull(),
                (addedValuesHandler as AbstractDescriptionHandler).convertedValues.firstOrNull()
            )
        )
    }

}
