/*
 * Handles a simple field whose values are used as they are. processValues keeps the non-null
 * incoming values as the converted values. asEventHandlers then turns this handler's first value
 * and the other handler's first value into one property-change event on the project document. Both
 * handlers must have run processValues first.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.SimpleFieldValue
import jetbrains.youtrack.imports.api.User

abstract class PredefinedFieldHandler<T>(fieldName: String, type: FieldType) : SimpleFieldHandler<T>(fieldName, type) {

    override fun processValues(values: Iterable<SimpleFieldValue<T>>, project: XdProject) {
        convertedValues = values.mapNotNull { it.value }
    }

    override fun asEventHandlers(document: XdProjectDocument,
                                 author: User?,
                                 timestamp: Long,
                                 addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> {
        // Both values pass through this cast, so a non-null value that is not Comparable fails
        // with ClassCastException, while null passes through as null.
        val comparableValue: (Any?) -> Comparable<*>? = {
            it as Comparable<*>?
        }
        // The handler that holds the added values must also be a PredefinedFieldHandler, otherwise
        // this cast throws.
        val other = addedValuesHandler as PredefinedFieldHandler<*>
        // the third constructor parameter keeps its default value
        return listOf(PropertyEventHandler(timestamp,
                author,
                entity = document,
                propertyName = fieldName,
                oldValue = comparableValue(convertedValues.firstOrNull()),
                newValue = comparableValue(other.convertedValues.firstOrNull())))

    }
}
