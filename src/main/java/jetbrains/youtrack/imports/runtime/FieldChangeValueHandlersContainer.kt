/*
 * Pairs the handlers for a field change's removed values and its added values.
 */
package jetbrains.youtrack.imports.runtime

internal data class FieldChangeValueHandlersContainer(val removedValuesHandler: FieldHandler<*>, val addedValuesHandler: FieldHandler<*>)
