/*
 * A predicate that is true for every event handler whose type is anything other than ADD.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType

internal object EventNotAddFunction : (EventHandler) -> Boolean {
  override fun invoke(eventHandler: EventHandler) = eventHandler.type != InMemoryEventType.ADD
}
