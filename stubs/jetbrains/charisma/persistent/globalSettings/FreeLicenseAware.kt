// Stand-in for the host's free-licence flag: read from the licence holder.
package jetbrains.charisma.persistent.globalSettings

import jetbrains.youtrack.license.CharismaLicenseCheckerContainer
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

@Component
class FreeLicenseAware {
    @Autowired
    lateinit var licenseCheckerContainer: CharismaLicenseCheckerContainer

    val isFreeLicense: Boolean get() = licenseCheckerContainer.licenseParams.isFree
}
