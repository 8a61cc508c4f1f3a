/*
 * Schedules a daily local cron job that deletes import cycles finished before a retention cutoff.
 * Runs are skipped while no import cycle exists. Otherwise a job is submitted exclusively per
 * domain. That job cleans cycles with no special type, then projects-retrieval cycles, sparing
 * each configuration's newest cycle of each kind.
 */
package jetbrains.youtrack.imports.cleanup

import java.util.Random

import jetbrains.charisma.main.domainName
import jetbrains.youtrack.core.job.JobExclusionGroup
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.imports.persistence.XdImportCycleType
import jetbrains.youtrack.persistent.cleanup.CleanupJobProcessor
import jetbrains.youtrack.refactoring.processInTransactionalBatches
import jetbrains.youtrack.scheduling.LocalCronScheduling

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.lastOrNull
import kotlinx.dnq.query.lt
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList

import org.joda.time.DateTime
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@LocalScoped
@Component
class CleanupImportCycleScheduling : LocalCronScheduling() {

    companion object {
        internal val random = Random()
    }

    @Autowired
    private lateinit var cleanupJobProcessor: CleanupJobProcessor

    /**
     * The fire time is drawn once per instance, then fixed: second 0, minute 0..58, hour 0..22;
     * minute 7 and hour 3 give "0 7 3 * * ?", firing daily at 03:07:00.
     */
    override val cron by lazy(LazyThreadSafetyMode.NONE) {
        val minute = random.nextInt(59)
        val hour = random.nextInt(23)
        "0 $minute $hour * * ?"
    }

    override fun shouldExecute(): Boolean =
        // run the job only if some import cycle exists
        XdImportCycle.all().lastOrNull() != null

    /**
     * Domain and retention days are captured at submission, while the cutoff is computed only when
     * the job actually runs.
     */
    override fun execute() {
        val domain = domainName
        val retentionsPolicyDays = CleanupImportCycleRetentionPolicy.retentionsPolicyDays
        cleanupJobProcessor.submitExclusively(object : LocalJob() {
            override fun execute() {
                // With the default 31 days, a run at noon deletes cycles finished before noon 31
                // days earlier.
                val earlierThan = DateTime().minusDays(retentionsPolicyDays)
                clearImportFinishedEarlierThan(domain, earlierThan)
            }
        }, JobExclusionGroup(domain))
    }

    internal fun clearImportFinishedEarlierThan(domain: String, earlierThan: DateTime) {
        logger.debug { "starting clearing import cycles in '$domain' earlier than $earlierThan" }
        // Null selects cycles without a special type; cleaning each type separately keeps the
        // newest cycle per configuration for each type, not just overall.
        val importTypes = transactional { listOf(null, XdImportCycleType.PROJECTS_RETRIEVAL) }

        importTypes.forEach { type -> deleteOldCycles(earlierThan, type) }
        logger.debug { "finished clearing import cycles in '$domain'" }
    }

    // the last cycle of the given type in each configuration is never deleted
    private fun deleteOldCycles(earlierThan: DateTime,
                                type: XdImportCycleType?) {
        // Built in its own transaction before any delete, so the set holds each configuration's
        // newest cycle as it stood at the start of this pass.
        val excludeLastCycles = transactional {
            XdImportConfiguration.all().asSequence()
                    .mapNotNull { config ->
                        config.cycles.lastOrNull(XdImportCycle::specialType eq type)
                    }.toSet()
        }
        transactional {
            XdImportCycle
                    .query(XdImportCycle::specialType eq type)
                    .query(XdImportCycle::finished lt earlierThan.millis)
                    .toList()
                    .processInTransactionalBatches {
                        // Cycles older than the cutoff are deleted in batches, but a
                        // configuration's newest cycle of this type survives even when older.
                        if (it !in excludeLastCycles) {
                            it.delete()
                        }
                    }
        }
    }
}
