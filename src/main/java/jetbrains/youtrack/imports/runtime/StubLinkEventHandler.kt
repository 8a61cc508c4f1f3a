/*
 * Holds the shared state of stub link events: the link type, its direction, whether it was
 * removed, and the external id of the other side. Its subclasses build the persistent event.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User

abstract class StubLinkEventHandler(
    path: String,
    timestamp: Long,
    author: User?,
    xdAuthor: XdUser?,
    target: XdProjectDocument,
    val linkType: String,
    val outbound: Boolean,
    val removed: Boolean,
    val externalLinkedContainerId: String //Placeholder id for not yet-imported object.
) : AbstractEventHandler(path, timestamp, author, xdAuthor, target) {
    /**
     * Every stub link handler reports MODIFY_STUB.
     */
    override val type: InMemoryEventType
        get() = InMemoryEventType.MODIFY_STUB
}
