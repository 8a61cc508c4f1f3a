// Stand-in for the host's licence holder: a free licence unless changed by a call; a change is told to the active listeners.
package jetbrains.youtrack.license

import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
class CharismaLicenseCheckerContainer {
    /** The parts of a licence that listeners compare. */
    data class LicenseParamsShort(val userLimit: Int, val isFree: Boolean)

    @Volatile
    var licenseParams: LicenseParamsShort = FREE
        private set

    /** Installs the licence's params and tells each active listener of the change. */
    fun changeLicenseParams(current: LicenseParamsShort) {
        val old = licenseParams
        licenseParams = current
        if (old != current) {
            ServiceLocator.getBeans(LicenseParamsChangeListener::class.java).filter { it.isActive() }.forEach { it.handle(old, current) }
        }
    }

    companion object {
        val FREE = LicenseParamsShort(userLimit = 10, isFree = true)
    }
}

interface LicenseParamsChangeListener {
    fun isActive(): Boolean
    fun handle(old: CharismaLicenseCheckerContainer.LicenseParamsShort, current: CharismaLicenseCheckerContainer.LicenseParamsShort)
}
