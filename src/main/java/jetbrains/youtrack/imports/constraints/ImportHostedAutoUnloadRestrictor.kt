/*
 * Reports whether hosted auto-unload is allowed, which is only while no import configuration is
 * both enabled and continuous.
 */
package jetbrains.youtrack.imports.constraints

import jetbrains.youtrack.api.hosted.HostedAutoUnloadRestrictor
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
class ImportHostedAutoUnloadRestrictor : HostedAutoUnloadRestrictor {
    /**
     * For example, a configuration that is enabled but not continuous, or continuous but disabled,
     * does not block auto-unload.
     */
    override fun canAutoUnload(): Boolean =
            XdImportConfiguration
                .query(and(XdImportConfiguration::enabled eq true, XdImportConfiguration::continuous eq true))
                .isEmpty
}
