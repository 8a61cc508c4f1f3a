/*
 * Base for handlers of built-in document properties that keep values as they arrive. A change is
 * reported as one PropertyEventHandler keyed by fieldId, built from the first converted value of
 * this handler and of the other handler.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.SimpleFieldValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.PropertyEventHandler

abstract class PredefinedFieldHandler<T>(fieldId: String, type: FieldType) : SimpleFieldHandler<T>(fieldId, type) {

    override fun asEventHandlers(path: String,
                                 document: XdProjectDocument,
                                 author: User?,
                                 timestamp: Long,
                                 addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        // Any handler type other than PredefinedFieldHandler makes this cast throw.
        val that = addedValuesHandler as PredefinedFieldHandler<*>
        return listOf(
                PropertyEventHandler(path, timestamp, author, null, document,
                        fieldId, convertedValues.firstOrNull() as Comparable<*>?, that.convertedValues.firstOrNull() as Comparable<*>?)
        )
    }

    override fun processValues(values: Iterable<SimpleFieldValue<T>>, project: XdProject) {
        // Null entries are dropped, so input of only nulls leaves an empty list and the event gets
        // null for this side. The project argument is not read.
        _convertedValues = values.mapNotNull { it.value }
    }
}
