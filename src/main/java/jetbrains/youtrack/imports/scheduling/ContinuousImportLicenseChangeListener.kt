/*
 * Reschedules the continuous-import cron job when license parameters change on a hosted instance.
 * isActive limits the listener to hosted configurations. handle looks up the application state
 * holder and the scheduling bean through ServiceLocator by name, and calls reschedule only while
 * the application is RUNNING.
 */
package jetbrains.youtrack.imports.scheduling

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.ApplicationStateHolder
import jetbrains.youtrack.license.CharismaLicenseCheckerContainer
import jetbrains.youtrack.license.LicenseParamsChangeListener
import jetbrains.youtrack.spring.runtime.ServiceLocator

import org.springframework.stereotype.Component

@Component
open class ContinuousImportLicenseChangeListener : LicenseParamsChangeListener {
    override fun isActive(): Boolean {
        return ConfigurationUtil.isYoutrackHosted
    }

    /**
     * Neither old nor current is read, so any license change triggers a reschedule. In any state
     * other than RUNNING the call does nothing.
     */
    override fun handle(
        old: CharismaLicenseCheckerContainer.LicenseParamsShort,
        current: CharismaLicenseCheckerContainer.LicenseParamsShort
    ) {
        // Beans are looked up by their class simple name with a lower-cased first letter.
        (ApplicationStateHolder::class.java.simpleName.let { name ->
            return@let ServiceLocator.getBean(name.take(1).lowercase() + name.drop(1))
        } as ApplicationStateHolder)
            .takeIf { it.get() == ApplicationState.RUNNING }
            ?.run {
            (ContinuousImportScheduling::class.java.simpleName.let { name ->
                return@let ServiceLocator.getBean(name.take(1).lowercase() + name.drop(1))
            } as ContinuousImportScheduling)
                .reschedule()
        }
    }
}
