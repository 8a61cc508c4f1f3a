/*
 * Handles a document's description as a single text field. Numbers become their string form and
 * null becomes an empty text value. The first converted value is written to the document's
 * description, and a change becomes one property event whose old value comes from this handler and
 * whose new value comes from the handler of added values.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.TextFieldValue
import jetbrains.youtrack.imports.api.User

abstract class AbstractDescriptionHandler(fieldName: String) :
    PredefinedFieldHandler<String>(fieldName, FieldType.TEXT) {

    override fun transformFromNumber(number: Number, path: String) = TextFieldValue(number.toString())

    override fun createNullValue() = TextFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        // first() needs at least one converted value and throws NoSuchElementException on an empty
        // list, while the cast allows a null description.
        document.description = convertedValues.first() as String?
    }

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        // The cast smart-casts the parameter so its convertedValues can be read below; any other
        // handler type throws ClassCastException.
        addedValuesHandler as AbstractDescriptionHandler
        return listOf(
            PropertyEventHandler(
                timestamp,
                author,
                entity = document,
                property = XdProjectDocument::description.name,
                oldValue = convertedValues.firstOrNull(),
                newValue = addedValuesHandler.convertedValues.firstOrNull()
            )
        )
    }
}
