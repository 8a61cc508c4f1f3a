/*
 * Builds change events for simple-typed custom fields, always as one single-value event. The first
 * converted value of this handler is the value, and the first value of the other handler, which
 * must also be a CustomSimpleFieldHandler, is the added value; an empty list gives null.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.User

abstract class CustomSimpleFieldHandler<T>(fieldName: String, type: FieldType) : SimpleFieldHandler<T>(fieldName, type) {

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> {
        val that = addedValuesHandler as CustomSimpleFieldHandler<*>
        return listOf(
                SingleFieldEventHandler(timestamp, author, document = document, fieldName = fieldName, value = convertedValues.firstOrNull() as Comparable<Nothing>?,
                        addedValue = that.convertedValues.firstOrNull() as Comparable<Nothing>?)
        )
    }
}
