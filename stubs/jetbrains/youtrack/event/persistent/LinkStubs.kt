// Stand-in for the host's link stub events: an imported issue link whose target may not exist yet, made a real link event later.
package jetbrains.youtrack.event.persistent

import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

/** The member name of a link stub event. */
const val LINK_STUB_MEMBER_NAME = "__LINK_STUB__"

/** The stub events of the type that are still to convert. */
fun <E : XdAbstractEvent> getLinkStubEvents(eventType: XdEntityType<E>): XdQuery<E> =
    eventType.query(XdAbstractEvent::memberName eq LINK_STUB_MEMBER_NAME)

/**
 * Makes the stub a link event of its issue. The stub's "temporary" property reads
 * "<link type>/<o|i>/<target issue id>" (o: outward, i: inward; the id is the readable one, such as
 * "PRJ-12"), its "removed" property whether the link was removed. Throws IllegalArgumentException
 * when the stub can't be read or the link type or target issue doesn't exist.
 */
fun convertLinkStubEvent(event: XdImportedEvent) {
    val info = (event.entity.getProperty("temporary") as String?)?.split("/")
        ?: throw IllegalArgumentException("empty field temporary")
    require(info.size == 3 && info[1] in setOf("o", "i")) { "incorrect temporary info: ${info.joinToString("/")}" }
    val linkType = XdIssueLinkPrototype.find(info[0]) ?: throw IllegalArgumentException("could not find issue link type ${info[0]}")
    val target = findIssue(info[2]) ?: throw IllegalArgumentException("could not find issue ${info[2]}")
    val memberName = linkType.getAssociationName(info[1] == "o")
    event.entity.deleteProperty("temporary")
    event.memberName = memberName
    event.type = XdEventType.MODIFY_LINK
    val removed = event.entity.getProperty("removed") == true
    event.addLinks(listOf(target.entity), if (removed) XdAbstractEvent.linkToRemovedValues(memberName) else XdAbstractEvent.linkToAddedValues(memberName))
    event.entity.deleteProperty("removed")
}

private fun findIssue(idReadable: String): XdIssue? {
    val project = XdProject.findByKey(idReadable.substringBeforeLast('-')) ?: return null
    val number = idReadable.substringAfterLast('-').toLongOrNull() ?: return null
    return XdIssue.all().asSequence().firstOrNull { it.project == project && it.numberInProject == number }
}

/** The listener that makes events of issue changes; a thread may ask it to stay silent. */
class EventIssueListener {
    private val ignored = ThreadLocal.withInitial { false }

    fun addIgnoreThread() = ignored.set(true)
    fun removeIgnoreThread() = ignored.remove()
    val isIgnoredThread: Boolean get() = ignored.get()
}

val eventIssueListener = EventIssueListener()
