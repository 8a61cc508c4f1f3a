/*
 * Represents one property change on an imported entity as a MODIFY_PROPERTY event, passing path,
 * timestamp, author and target through to AbstractEventHandler.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.createPropEvent

import kotlinx.dnq.XdEntity

class PropertyEventHandler(
        path: String,
        timestamp: Long,
        author: User? = null,
        xdAuthor: XdUser? = null,
        target: XdEntity,
        private val propertyName: String,
        private val oldValue: Comparable<*>?,
        private val newValue: Comparable<*>?) : AbstractEventHandler(path, timestamp, author, xdAuthor, target) {

    override val type get() = InMemoryEventType.MODIFY_PROPERTY

    /**
     * Builds the stored event from the target, the given author and timestamp, the property name
     * and both values, either of which may be null.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent? {
        return XdImportedEvent.createPropEvent(
                target, xdAuthor, timestamp, propertyName, oldValue, newValue)
    }
}
