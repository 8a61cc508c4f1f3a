// Stand-in for the host's event API: events, the markers an event is made under, event types and the issue listener's switch.
package jetbrains.youtrack.api.events

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.application.ThreadSwitch
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import java.util.concurrent.CopyOnWriteArrayList

/** A change of an entity, as the host's activity API sees it. */
interface Event {
    val target: XdEntity
    val timestamp: Long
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
