// Stand-in for the host's event API: events, the markers an event is made under, the issue event listener that makes them, event types and its switch.
package jetbrains.youtrack.api.events

import jetbrains.exodus.database.EntityChangeType
import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.exodus.database.TransientStoreSessionListener
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.ThreadSwitch
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.persistent.XdProjectDocument
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.XdModel
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** A change of an entity, as the host's activity API sees it. */
interface Event {
    val target: XdEntity
    val timestamp: Long

    /** The markers that were on when the change was committed. */
    val markers: List<EventMarker> get() = emptyList()
}

/**
 * The host's issue event listener: each committed change of an issue or article makes an event,
 * unless issue events are off (eventIssueListenerDisabled); read them with [eventsOf].
 */
object IssueEvents : TransientStoreSessionListener {
    private class Made(override val target: XdEntity, override val timestamp: Long, override val markers: List<EventMarker>) : Event

    private val events = ConcurrentHashMap<Entity, MutableList<Event>>()

    override fun flushed(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {
        if (eventIssueListenerDisabled.isOn) return
        changedEntities.filter { it.changeType != EntityChangeType.REMOVE }.forEach { change ->
            val document = XdModel.wrapOrNull(change.transientEntity) as? XdProjectDocument ?: return@forEach
            events.getOrPut(change.transientEntity) { CopyOnWriteArrayList() } += Made(document, systemTimeService.now, EventMarker.current())
        }
    }

    /** The events of the entity, oldest first. */
    fun eventsOf(entity: XdEntity): List<Event> = events[entity.entity].orEmpty().toList()
}

/** Marks the events made while it is on (see runWith) with its id. */
open class EventMarker : ThreadSwitch() {
    var id: Int = 0

    init {
        all += this
    }

    companion object {
        private val all = CopyOnWriteArrayList<EventMarker>()

        /** The markers on for this thread. */
        fun current(): List<EventMarker> = all.filter { it.isOn }
    }
}

class XdEventType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdEventType>() {
        val ADD by enumField()
        val REMOVE by enumField()
        val MODIFY by enumField()
        val MODIFY_LINK by enumField()
    }
}

/** On while changes must not produce issue events. */
val eventIssueListenerDisabled = ThreadSwitch()
