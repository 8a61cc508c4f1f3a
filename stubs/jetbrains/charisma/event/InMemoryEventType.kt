// Stand-in for the host's kinds of events before they are stored: an entity added or removed, a property or link changed, a link stub.
package jetbrains.charisma.event

enum class InMemoryEventType { ADD, REMOVE, MODIFY_PROPERTY, MODIFY_LINK, MODIFY_STUB }
