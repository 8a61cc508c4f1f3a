/*
 * Checks import persistence rules: configurations with the same url share one umbrella parent that
 * holds connection parameters such as login but not projectsToImport; a configuration cannot hold
 * two client entries; finishing a cycle drops its project progress; and external ids are resolved
 * per umbrella, so a sibling finds an issue and a configuration with another url does not.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.model.createCycle
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.runtime.DocType
import jetbrains.youtrack.scripts.persistent.effectiveParent
import kotlinx.dnq.query.isEmpty
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ImportEntitiesTest {
    @Test
    fun `configurations of one url share an umbrella and its connection parameters only`() {
        val first = newImportConfiguration("https://tracker.example")
        // Same url as first, so the two are expected to share an umbrella; other uses a different
        // url.
        val second = newImportConfiguration("https://tracker.example")
        val other = newImportConfiguration("https://other.example")
        transactional {
            assertEquals(first.effectiveParent, second.effectiveParent)
            assertNotEquals(first.effectiveParent, other.effectiveParent)
            // login set through first is expected to be readable through second, while
            // projectsToImport stays with first alone.
            first.setParameter("login", "admin")
            first.setParameter("projectsToImport", "[]")
        }
        transactional {
            assertEquals("admin", second.getParameter("login"))
            assertNull(other.getParameter("login"))
            assertNull(second.getParameter("projectsToImport"))
        }
    }

    @Test
    fun `a configuration with two client entries is refused at flush`() {
        val configuration = newImportConfiguration()
        // A second entry installed under its own name, to be attached to a configuration the test
        // expects to hold an entry already.
        val entry = transactional { XdPluginEntry.install("test-import-second/client", "exports.Client = {};") }
        // The violation is raised at flush, so assertThrows wraps the whole transaction rather
        // than just the call.
        assertThrows<DataIntegrityViolationException> { transactional { configuration.newEntryConfiguration(entry) } }
    }

    @Test
    fun `a finished cycle is complete and keeps no project progress`() {
        val configuration = newImportConfiguration()
        transactional {
            val cycle = configuration.createCycle()
            val progress = XdImportCycleProjectProgress.create(cycle, XdProject.new { name = "P"; shortName = "P" }, DocType.ISSUE)
            // lastDocument is expected to round-trip a DocumentInfo built from an id and a
            // readable id.
            progress.lastDocument = DocumentInfo("1", "P-1")
            assertEquals(DocumentInfo("1", "P-1"), progress.lastDocument)
            cycle.finish()
            // A finished cycle is expected to be completed, to carry a positive finished value,
            // and to have no project progress left.
            assertTrue(cycle.isCompleted && cycle.finished > 0 && cycle.projectProgresses.isEmpty)
        }
    }

    @Test
    fun `external ids are kept per umbrella configuration`() {
        val configuration = newImportConfiguration("https://ids.example")
        val sibling = newImportConfiguration("https://ids.example")
        val stranger = newImportConfiguration("https://elsewhere.example")
        val issue = transactional { XdIssue.new(XdProject.new { name = "Q"; shortName = "Q" }) }
        // The external id is written while configuration is the current integration.
        inImportContext(configuration) { transactional { issue.externalId = "EXT-1" } }
        // The sibling shares the umbrella, so it is expected to find the issue; stranger has
        // another url and is expected to find nothing.
        inImportContext(sibling) { transactional { assertEquals(issue, XdIssue.findByExternalIdForCurrentIntegration("EXT-1")) } }
        inImportContext(stranger) { transactional { assertNull(XdIssue.findByExternalIdForCurrentIntegration("EXT-1")) } }
    }
}
