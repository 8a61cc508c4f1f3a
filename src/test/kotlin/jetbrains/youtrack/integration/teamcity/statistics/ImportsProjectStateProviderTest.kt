/*
 * Checks the imports entry that collectProjectStates reports for a project, keyed by short name.
 * The Zendesk configuration has progress for both ISSUE and ARTICLE, and the custom one for ISSUE
 * only. The expected value is the pair of ["zendesk", "custom_import"] and "distinct", so the two
 * Zendesk records add up to one name.
 */
package jetbrains.youtrack.integration.teamcity.statistics

import jetbrains.charisma.statistics.collectProjectStates
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.clientConfiguration
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportProjectProgress
import jetbrains.youtrack.imports.runtime.DocType
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ImportsProjectStateProviderTest {
    init { HostStart.start() }

    @Test
    fun `a project reports each kind of import into it once`() {
        val zendesk = clientConfiguration("@jetbrains/youtrack-zendesk-client/zendesk-integration-client")
        val custom = newImportConfiguration()
        transactional {
            val project = XdProject.new { name = "Stats"; shortName = "STATS" }
            XdImportProjectProgress.findOrCreate(zendesk, project, DocType.ISSUE)
            XdImportProjectProgress.findOrCreate(custom, project, DocType.ISSUE)
            XdImportProjectProgress.findOrCreate(zendesk, project, DocType.ARTICLE)
        }
        // The list is expected in this order, Zendesk first, with its two doc types reported once.
        assertEquals(listOf("zendesk", "custom_import") to "distinct", collectProjectStates().getValue("STATS").getValue("imports"))
    }
}
