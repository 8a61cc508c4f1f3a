/*
 * Describes an imported event: where and when it happened, its event type, and how it becomes
 * persistent.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType

interface EventHandler {
    val path: String
    val timestamp: Long
    val type: InMemoryEventType
    fun createPersistent()
    val initial: Boolean
        get() = false
}
