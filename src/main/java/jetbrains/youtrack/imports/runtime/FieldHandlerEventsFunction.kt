/*
 * Turns a field handler into the events it creates, and gives null rather than an empty iterable
 * for a null handler.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.FieldValue

internal object FieldHandlerEventsFunction : (FieldHandler<FieldValue>?) -> Iterable<EventHandler>? {
  override fun invoke(fieldHandler: FieldHandler<FieldValue>?) = fieldHandler?.createEventFromFieldHandlers()
}
