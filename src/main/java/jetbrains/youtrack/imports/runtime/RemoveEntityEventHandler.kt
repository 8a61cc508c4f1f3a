/*
 * Represents the removal of an imported entity as a REMOVE event, passing path, timestamp, author
 * and target through to AbstractEventHandler.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.createRemoveEvent

import kotlinx.dnq.XdEntity

class RemoveEntityEventHandler(
        path: String,
        timestamp: Long,
        author: User? = null,
        xdAuthor: XdUser? = null,
        target: XdEntity) : AbstractEventHandler(path, timestamp, author, xdAuthor, target) {

    override val type get() = InMemoryEventType.REMOVE

    /**
     * Unlike a property change, it carries only the target, author and timestamp.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent? {
        return XdImportedEvent.createRemoveEvent(
                target, xdAuthor, timestamp)
    }
}
