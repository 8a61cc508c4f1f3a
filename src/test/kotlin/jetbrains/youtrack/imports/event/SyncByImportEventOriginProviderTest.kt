/*
 * Runs a stub client through retrieval, import and sync via the REST resource, then checks the
 * origins that the issue's events carry. Both getIssues and getIssueUpdates return issue 11, so
 * the sync rewrites the imported issue's summary. Events of that sync carry a synchronised origin
 * naming the configuration id and url, while a later edit by a user has none. Finally it checks
 * that processByMode(false) disables the issue listener and leaves no event marker.
 */
package jetbrains.youtrack.imports.event

import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.api.events.IssueEvents
import jetbrains.youtrack.api.events.eventIssueListenerDisabled
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.event.origin.activityOriginOf
import jetbrains.youtrack.imports.gaprest.CLIENT_SCRIPT_PARAMETER_NAME
import jetbrains.youtrack.imports.gaprest.ImportConfiguration
import jetbrains.youtrack.imports.gaprest.PluginUsagesResource
import jetbrains.youtrack.imports.gaprest.PluginUsagesResourceTest.Companion.await
import jetbrains.youtrack.imports.gaprest.PluginUsagesResourceTest.Companion.params
import jetbrains.youtrack.imports.gaprest.PluginUsagesResourceTest.Companion.posted
import jetbrains.youtrack.imports.model.PluginUsageState
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class SyncByImportEventOriginProviderTest {
    init { HostStart.start() }

    /**
     * Each call returns the issue only when after is empty, so only the first fetch of issues and
     * of updates returns anything.
     */
    private val client = """
        const issue = (summary) => [{id: '11', key: 'ORIG-1', fields: {created: '2026-01-05T10:00:00.000Z', author: {id: 'a', name: 'ann'}, summary}}];
        exports.Client = {
          getServerInfo: () => ({version: '1', time: '2026-01-01T00:00:00.000Z'}),
          getProjects: () => [{id: '1', key: 'ORIG', name: 'Origins'}],
          getIssues: (project, after) => after ? [] : issue('Imported'),
          getIssueUpdates: (project, after) => after ? [] : issue('Synced'),
          getAttachmentContent: () => null
        };"""

    @Test
    fun `a sync in real-events mode is synchronised by its import, a user's own change has no origin`() {
        // Creating and updating through the resource runs as root.
        principalManager.setLoggedInUser(transactional { userService.root })
        transactional { XdPluginEntry.install("origin-test/client", client) }
        val resource = PluginUsagesResource()
        // syncMode true asks for the real-events mode that the test name refers to, and the url
        // becomes the origin's integration url.
        val id = resource.create(posted("enabled" to true, "parameters" to params(
            CLIENT_SCRIPT_PARAMETER_NAME to "origin-test/client", "url" to "https://origin.example", "syncMode" to "true"))).id!!
        // retrieval, import, then a sync
        repeat(3) { cycle ->
            if (cycle == 1) transactional {
                val configuration = XdImportConfiguration.all().asSequence().first { it.xdId == id }
                // Before the second start, every retrieved project is selected for import.
                configuration.setParameter("projectsToImport", configuration.getParameter("availableProjects"))
            }
            resource.update(id, posted("state" to PluginUsageState.STARTING))
            // The await here is the resource test's own helper; it waits until the run has ended
            // and the state reads IDLE.
            await { transactional { (resource.get(id) as ImportConfiguration).state } == PluginUsageState.IDLE }
        }
        // The summary shows that the sync's update reached the imported issue.
        val issue = transactional { XdProject.findByKey("ORIG")!!.issues.first().also { assertEquals("Synced", it.summary) } }
        transactional {
            // The first event that has an origin is taken.
            val origin = IssueEvents.eventsOf(issue).firstNotNullOf { activityOriginOf(it) }
            assertEquals(listOf("synchronised", id, "https://origin.example"), listOf(origin.id, origin.integration.id, origin.integration.url))
        }
        // An edit made in its own transaction by the root user, outside any import run.
        transactional { issue.summary = "Changed by a user" }
        transactional { assertNull(activityOriginOf(IssueEvents.eventsOf(issue).last())) }
        principalManager.setLoggedInUser(null)
        // The single true means that no event marker is current inside the block and the issue
        // event listener is disabled.
        assertEquals(listOf(true), processByMode(false) { EventMarker.current().map { it.id } + eventIssueListenerDisabled.isOn })
    }
}
