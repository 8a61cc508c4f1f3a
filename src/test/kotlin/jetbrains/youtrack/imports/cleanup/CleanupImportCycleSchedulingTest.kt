/*
 * Checks that the cleanup job deletes import cycles finished longer ago than the retention period,
 * while it keeps the newest ordinary cycle and the newest projects-retrieval cycle even when they
 * are just as old.
 */
package jetbrains.youtrack.imports.cleanup

import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.await
import jetbrains.youtrack.imports.model.createCycle
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportCycleType
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

class CleanupImportCycleSchedulingTest {
    init { HostStart.start() }

    @Test
    fun `cycles finished before the retention days are deleted, the newest of each kind kept`() {
        val configuration = newImportConfiguration()
        val (old, newestOld, retrieval) = transactional {
            // i is 0, 1 and 2, giving cycles finished 60, 59 and 58 days ago. The second is the
            // newest ordinary cycle, and the third is the only retrieval cycle.
            listOf(null, null, XdImportCycleType.PROJECTS_RETRIEVAL).mapIndexed { i, type ->
                configuration.createCycle(special = type).apply { finish(); finished = DateTime().minusDays(60 - i).millis }
            }
        }
        val cleanup = ServiceLocator.getBean<CleanupImportCycleScheduling>()
        // execute runs only when shouldExecute allows it.
        transactional { if (cleanup.shouldExecute()) cleanup.execute() }
        // The deletion is awaited rather than assumed, polling for up to ten seconds.
        await { transactional { old.isRemoved } }
        transactional { assertFalse(newestOld.isRemoved || retrieval.isRemoved) }
    }
}
