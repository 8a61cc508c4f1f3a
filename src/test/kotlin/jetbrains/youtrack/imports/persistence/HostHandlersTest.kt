/*
 * Checks how import data follows host operations on imported entities: deleting a project, merging
 * and deleting users, replacing a project field, and flushing a transaction during an import run.
 * Each test sets up data in one transaction, calls the host operation outside any transaction, and
 * asserts in a new transaction.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.youtrack.api.imports.ImportHelper
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.deleteProject
import jetbrains.youtrack.core.deleteUser
import jetbrains.youtrack.core.mergeUser
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.replaceProjectField
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.model.createCycle
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.persistent.XdDeletedUser
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class HostHandlersTest {
    /**
     * Runs for each test instance, so the host is started before every test.
     */
    init { HostStart.start() }

    private fun project(key: String) = XdProject.new { name = key; shortName = key }

    @Test
    fun `a deleted project leaves the projects to import and the created count`() {
        val configuration = newImportConfiguration()
        val deleted = transactional {
            configuration.setParameter("projectsToImport", """[{"id":"10","key":"A","name":"A"},{"id":"11","key":"B","name":"B"}]""")
            configuration.setParameter("projectsCreated", "2")
            // The project gets external id 10, matching the first entry of projectsToImport.
            project("HHDEL").also { it.setExternalId("10", configuration) }
        }
        deleteProject(deleted)
        transactional {
            // Deleting the project with external id 10 is expected to drop it from
            // projectsToImport, leaving only 11, and to lower projectsCreated from 2 to 1.
            assertEquals(listOf("11"), configuration.getTypedParameter<String>("projectsToImport")!!.readProjects()!!.map { it.id })
            assertEquals("1", configuration.getParameter("projectsCreated"))
        }
    }

    @Test
    fun `a merged user's cycles go to the user merged into, a deleted user's to the deleted user`() {
        val configuration = newImportConfiguration()
        val (from, into, gone) = transactional { listOf("from", "into", "gone").map { XdUser.new { login = "hh-$it" } } }
        // One cycle is authored by the user who will be merged, the other by the user who will be
        // deleted.
        val (merged, orphaned) = transactional { listOf(from, gone).map { configuration.createCycle(it) } }
        mergeUser(from, into)
        // into is passed to deleteUser, yet the orphaned cycle is expected to go to the
        // deleted-user placeholder rather than to into.
        deleteUser(gone, into)
        transactional {
            assertEquals(into, merged.author)
            assertEquals(XdDeletedUser.get(), orphaned.author)
        }
    }

    @Test
    fun `a replacing project field takes the external id, and is then imported`() {
        val configuration = newImportConfiguration()
        val importHelper = ServiceLocator.getBean<ImportHelper>()
        val (from, to) = transactional {
            val project = project("HHFLD")
            // Two string fields, Old and New, attached to the same project; from gets the external
            // id and to replaces it.
            listOf("Old", "New").map { XdCustomFieldPrototype.new(it, CustomFieldType<Any, XdProjectCustomField>("string")).findOrCreateProjectCustomField(project) }
        }
        transactional {
            from.setExternalId("F1", configuration)
            // Before the replacement the New field is not counted as imported.
            assertFalse(importHelper.isImported(to))
        }
        replaceProjectField(from, to)
        transactional {
            // After replaceProjectField the external id F1 is expected on the new field, which now
            // counts as imported.
            assertEquals("F1", to.getExternalId(configuration))
            assertTrue(importHelper.isImported(to))
        }
    }

    @Test
    fun `a run's queued changes are applied when its transaction flushes`() {
        var applied = false
        inImportContext(newImportConfiguration()) { context ->
            context.addIterableChange { applied = true }
            transactional { project("HHTX") }
        }
        // Checked after the import context has ended, so the change must have been applied by
        // then.
        assertTrue(applied)
    }
}
