/*
 * Runs a whole import through configuration.start() with a generated client script and checks the
 * outcome: either one issue in the project with the given key, or a FAILED status carrying the
 * client's error message. runImport sets availableProjects and projectsToImport to the same single
 * project, so the start imports with no binding step, then polls until the run has ended.
 */
package jetbrains.youtrack.imports.model

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.await
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import kotlinx.dnq.query.asSequence
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportStartTest {
    /** Starts the configuration as the host's REST layer does and waits for the run's end. */
    private fun runImport(key: String, getIssues: String): XdImportConfiguration {
        // The client script is built per test from the project key and the body of getIssues.
        val configuration = newImportConfiguration(script = client(key, getIssues))
        transactional {
            val projects = """[{"id":"1","key":"$key","name":"Started"}]"""
            configuration.setParameter("availableProjects", projects)
            configuration.setParameter("projectsToImport", projects)
        }
        // Starting in a separate transaction means the parameters set above are already committed
        // when the run reads them.
        transactional { configuration.start() }
        // Both conditions are needed: the pending state must be cleared and the configuration must
        // not be running, so the assertions see a finished run.
        await { transactional { pendingPluginUsages.getState(configuration) == null && !configuration.isRunning() } }
        return configuration
    }

    @Test
    fun `a started configuration imports the projects of its installed client script`() {
        val configuration = runImport("STARTED", "return [{id: '11', key: 'STARTED-1', fields: {created: '2026-01-05T10:00:00.000Z', author: {id: 'a', name: 'ann'}, summary: 'Started'}}];")
        transactional {
            // The created count is stored as a string parameter, so one issue reads as "1".
            assertEquals("1", configuration.getParameter("issuesCreated"))
            val project = XdProject.all().asSequence().first { it.shortName == "STARTED" }
            assertEquals(listOf("Started"), project.issues.asSequence().map { it.summary }.toList())
        }
    }

    @Test
    fun `a client that fails leaves the configuration failed with its message`() {
        val configuration = runImport("DOWN", "throw new Error('source is down');")
        transactional {
            assertEquals("FAILED", configuration.getParameter("status"))
            // The failure message thrown by the client is expected to appear inside the stage
            // parameter.
            assertTrue((configuration.getParameter("stage") as String).contains("source is down"))
        }
    }

    /**
     * getIssues runs the body only when after is falsy and returns [] for every later page, so the
     * import ends after one batch; the body is wrapped in an immediately called arrow function so
     * it can use return or throw.
     */
    private fun client(key: String, getIssues: String) = """
        exports.Client = {
          getServerInfo: () => ({version: '1', time: '2026-01-01T00:00:00.000Z'}),
          getProjects: () => [{id: '1', key: '$key', name: 'Started'}],
          getIssues: (project, after, top) => after ? [] : (() => { $getIssues })(),
          getAttachmentContent: () => null,
          getTimestampFormats: () => ["yyyy-MM-dd'T'HH:mm:ss.SSSX"]
        };"""
}
