/*
 * Periodically starts each continuous import configuration that has no unfinished job and is not
 * already running. The cron expression is rebuilt from the minute interval every time it is read.
 * That interval comes from a system property or, when the property is absent, from a
 * license-dependent default.
 */
package jetbrains.youtrack.imports.scheduling

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.charisma.executor.userJobTypeMapping
import jetbrains.charisma.persistent.globalSettings.FreeLicenseAware
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.imports.model.isRunning
import jetbrains.youtrack.imports.model.start
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.scheduling.LocalCronScheduling
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.isEmpty

import org.springframework.stereotype.Service

@Service
@LocalScoped
class ContinuousImportScheduling : LocalCronScheduling() {
    /**
     * Integer.getInteger returns null when the property is missing or not a number, so the default
     * applies.
     */
    private fun getMinutes(): Int = Integer.getInteger("jetbrains.youtrack.import.continuous.scheduling.minutes")?.toInt()
            ?: getDefaultValue()

    /**
     * The cron expression starts with a seconds field. With 10 minutes it fires at :00, :10, :20
     * and so on each hour.
     */
    override val cron: String get() = "0 0/${getMinutes()} * * * ?"

    override fun execute() {
        XdImportConfiguration.all()
            .asSequence()
            .filter {
                it.continuous &&
                        userJobTypeMapping.getUnfinishedJobsForEntity(it).isEmpty() &&
                        !it.isRunning()
            }
            .forEach {
                it.start()
            }
    }

    // Hosted instances on a free license poll less often.
    private fun getDefaultValue(): Int =
        if (ConfigurationUtil.isYoutrackHosted &&
            (ServiceLocator.getBean("freeLicenseAware") as FreeLicenseAware).isFreeLicense) 10 else 2
}
