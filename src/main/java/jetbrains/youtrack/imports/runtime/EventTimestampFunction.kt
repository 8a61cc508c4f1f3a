/*
 * Reads the timestamp of an event handler as a reusable function object.
 */
package jetbrains.youtrack.imports.runtime

internal object EventTimestampFunction : (EventHandler) -> Long {
  override fun invoke(eventHandler: EventHandler) = eventHandler.timestamp
}
