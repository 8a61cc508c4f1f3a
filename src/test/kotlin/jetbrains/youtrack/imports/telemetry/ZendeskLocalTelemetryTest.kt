/*
 * Checks the JMX counter of failed Zendesk imports. The FailedImports attribute of the
 * Imports:name=ZendeskIntegration MBean is read before and after, because the counter is shared
 * across tests. Of three tracked failures only the plain one from the Zendesk client configuration
 * should count. The "[ZRLE]" one counts as a rate limit and is skipped, and the non-Zendesk
 * configuration is skipped too, so the expected rise is 1.
 */
package jetbrains.youtrack.imports.telemetry

import java.lang.management.ManagementFactory
import javax.management.ObjectName
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.imports.clientConfiguration
import jetbrains.youtrack.imports.newImportConfiguration
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class ZendeskLocalTelemetryTest {
    init { HostStart.start() }

    /**
     * A getter, so each use reads the attribute again.
     */
    private val failedImports get() =
        ManagementFactory.getPlatformMBeanServer().getAttribute(ObjectName("Imports:name=ZendeskIntegration"), "FailedImports") as Long

    @Test
    fun `failed Zendesk imports are counted over JMX, rate limits and other clients not`() {
        val zendesk = clientConfiguration("@jetbrains/youtrack-zendesk-client/zendesk-integration-client")
        val before = failedImports
        importsTelemetry.trackFailedImport(zendesk, RuntimeException("boom"))
        importsTelemetry.trackFailedImport(zendesk, RuntimeException("[ZRLE] too many requests"))
        importsTelemetry.trackFailedImport(newImportConfiguration(), RuntimeException("boom"))
        assertEquals(before + 1, failedImports)
    }
}
