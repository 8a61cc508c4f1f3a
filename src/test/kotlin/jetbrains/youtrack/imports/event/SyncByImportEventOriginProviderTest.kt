package jetbrains.youtrack.imports.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.event.origin.activityOriginOf
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.scripts.persistent.setExternalId
import kotlinx.dnq.XdEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SyncByImportEventOriginProviderTest {
    init { HostStart.start() }

    private fun eventOf(entity: XdEntity) = object : Event {
        override val target = entity
        override val timestamp = 42L
    }

    @Test
    fun `an imported entity's event comes from its import, and synchronised changes are marked`() {
        val configuration = newImportConfiguration()
        val (imported, own) = transactional {
            configuration.setParameter("url", "https://origin.example")
            val project = XdProject.new { name = "Origins"; shortName = "ORIG" }
            List(2) { XdIssue.new(project) }.also { it[0].setExternalId("1", configuration) }
        }
        transactional {
            val origin = activityOriginOf(eventOf(imported))!!
            assertEquals(listOf("synchronised", 42L, configuration.xdId, "https://origin.example"),
                listOf(origin.id, origin.timestamp, origin.integration.id, origin.integration.url))
            assertNull(activityOriginOf(eventOf(own)))
        }
        assertEquals(listOf(6), processByMode(true) { EventMarker.current().map { it.id } })
        assertEquals(listOf(true), processByMode(false) { EventMarker.current().map { it.id } + eventIssueListenerDisabled.isOn })
    }
}
