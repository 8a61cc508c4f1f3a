/*
 * Checks how PluginUsageService stores, within one transaction, the choices made on the plugin
 * usage screens: which projects are available, how source ids bind to projects, and a command per
 * project. Order matters: a binding is set on unbound before the rewrite so that the test can see
 * the rewrite clear it.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportProjectProgress
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.scripts.service.PluginUsageService
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class PluginUsageServiceImplTest {
    /**
     * The host is started before any bean is fetched through ServiceLocator.
     */
    init { HostStart.start() }

    @Test
    fun `the plugin usage screens store available projects, bindings and per-project commands`() {
        val service = ServiceLocator.getBean<PluginUsageService>()
        val configuration = newImportConfiguration()
        transactional {
            val (bound, unbound) = listOf("PUS1", "PUS2").map { key -> XdProject.new { name = key; shortName = key } }
            // Binds unbound to source id "1" ahead of the rewrite, which does not list it.
            unbound.setExternalId("1", configuration)
            // Entries without an id ("Three") or without a name ("4") are expected to be dropped,
            // which leaves only ids 1 and 2.
            service.storeAsAvailableProjects(configuration, listOf(Triple("1", "One", null), Triple("2", "Two", null), Triple(null, "Three", null), Triple("4", null, null)))
            // The parameter is stored as text and readProjects parses it back into projects.
            assertEquals(listOf("1", "2"), configuration.getTypedParameter<String>("availableProjects")!!.readProjects()!!.map { it.id })
            service.rewriteProjectsBindings(configuration, mapOf("2" to bound))
            assertEquals(listOf("2"), configuration.getTypedParameter<String>("projectsToImport")!!.readProjects()!!.map { it.id })
            assertEquals("2", bound.getExternalId(configuration))
            // A rewrite keeps only the bindings in its map, so the earlier binding of "1" must be
            // gone.
            assertNull(unbound.getExternalId(configuration))
            service.storeAsProjectCommands(configuration, mapOf(bound to "tag Imported"))
            // The command is kept on the project's import progress for the ISSUE doc type.
            assertEquals("tag Imported", XdImportProjectProgress.findOrCreate(configuration, bound, DocType.ISSUE).command)
        }
    }
}
