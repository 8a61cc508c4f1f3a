/*
 * Checks two import constraints. A link type carrying a running import's external id may be
 * deleted inside that import's context only by the import user. An enabled continuous
 * configuration keeps the instance from auto-unloading, and disabling it lifts that block.
 */
package jetbrains.youtrack.imports.constraints

import jetbrains.youtrack.api.hosted.canAutoUnload
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.setExternalId
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class ImportConstraintsTest {
    /**
     * init runs for each test instance, so the host is up before any transactional call.
     */
    init { HostStart.start() }

    @Test
    fun `a link type that a running import owns is removed only by the import user`() {
        val configuration = newImportConfiguration()
        val (refused, allowed) = transactional {
            // setExternalId ties each link type to the configuration, which is what makes the
            // import own it.
            listOf("IC owned", "IC owned too").map { name -> XdIssueLinkPrototype.new { this.name = name }.also { it.setExternalId(name, configuration) } }
        }
        inImportContext(configuration) {
            // Inside the import context, the current user's delete is refused with
            // IllegalStateException.
            assertThrows<IllegalStateException> { transactional { refused.delete() } }
            // The import user becomes the temporary server principal, so the next delete runs as
            // that user.
            principalManager.setTemporaryServerPrincipal(transactional { XdImportUser.get() })
            try {
                transactional { allowed.delete() }
            } finally {
                // Unsetting it in finally keeps later transactions from running as the import
                // user.
                principalManager.unsetTemporaryServerPrincipal()
            }
        }
        // The refused delete left its link type in place.
        transactional { assertFalse(refused.isRemoved) }
        // once the import ends anyone may remove it
        transactional { refused.delete() }
        transactional { assertTrue(refused.isRemoved && allowed.isRemoved) }
    }

    @Test
    fun `an enabled continuous import keeps the instance from auto-unloading`() {
        val configuration = newImportConfiguration()
        transactional { configuration.continuous = true }
        // Setting continuous alone is enough to block auto-unloading here.
        assertFalse(canAutoUnload())
        transactional { configuration.enabled = false }
        assertTrue(canAutoUnload())
    }
}
