/*
 * Event handler for entity creation that persists an import "add" event for the target at the
 * imported timestamp, attributed to the resolved author.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.createAddEvent
import kotlinx.dnq.XdEntity

class AddEntityEventHandler(
    path: String,
    timestamp: Long,
    author: User? = null,
    xdAuthor: XdUser? = null,
    target: XdEntity,
    private val isContainerCreation: Boolean = false
) : AbstractEventHandler(path, timestamp, author, xdAuthor, target) {

    /**
     * True only when the handler was built for creating a container, which marks this add event as
     * the initial one.
     */
    override val initial: Boolean get() = isContainerCreation

    override val type get() = InMemoryEventType.ADD

    /**
     * The author passed in is already resolved by the base class, so it is never null here.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent? {
        return XdImportedEvent.createAddEvent(target, xdAuthor, timestamp)
    }
}
