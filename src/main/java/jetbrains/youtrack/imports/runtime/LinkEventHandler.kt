/*
 * A LinkEventHandler holds one change of a document's link: the link name and the entities added
 * and removed. When the event is made persistent, it hands these to createLinkEvent together with
 * the target, author and timestamp, and it reports its type as MODIFY_LINK.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.createLinkEvent

import kotlinx.dnq.XdEntity

/**
 * Records one change of the document's link linkName: the added and the removed entities.
 */
class LinkEventHandler(
        path: String,
        timestamp: Long,
        author: User? = null,
        xdAuthor: XdUser? = null,
        document: XdEntity,
        private val linkName: String,
        private val addedValues: Iterable<XdEntity>,
        private val removedValues: Iterable<XdEntity>) : AbstractEventHandler(path, timestamp, author, xdAuthor, document) {

    override val type get() = InMemoryEventType.MODIFY_LINK

    /**
     * The added and removed iterables are read only when createLinkEvent walks these sequences,
     * and target comes from the base handler.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent? {
        return XdImportedEvent.createLinkEvent(
                target, xdAuthor, timestamp, linkName, addedValues.asSequence(), removedValues.asSequence())
    }
}
