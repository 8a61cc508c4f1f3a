/*
 * Checks that stopping the host marks the context of a running import as stopped.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.newImportConfiguration
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ImportsApplicationLifecycleListenerTest {
    @Test
    fun `the host's shutdown stops running imports`() {
        HostStart.start()
        inImportContext(newImportConfiguration()) { context ->
            try {
                HostStart.stop()
                assertTrue(context.isStopped)
            } finally {
                // Restarts the host even if the assertion fails, so later tests run against a
                // started host.
                HostStart.start()
            }
        }
    }
}
