/*
 * Checks how the continuous import job picks its cron and which configurations it starts. The cron
 * depends on global state: the hosted flag, the licence and a system property. Each of these is
 * put back in a finally block so that later tests see the defaults. Configurations made continuous
 * are also reset at the end, so later runs of execute do not pick them up.
 */
package jetbrains.youtrack.imports.scheduling

import jetbrains.charisma.main.config.ConfigurationUtil
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.await
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.license.CharismaLicenseCheckerContainer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ContinuousImportSchedulingTest {
    init { HostStart.start() }

    private val scheduling get() = ServiceLocator.getBean<ContinuousImportScheduling>()

    @Test
    fun `the cron polls every 2 minutes, every 10 on a hosted free licence, or as the property says`() {
        // A cron with a leading seconds field: minute 0 and then every 2 minutes, the default.
        assertEquals("0 0/2 * * * ?", scheduling.cron)
        val licence = ServiceLocator.getBean<CharismaLicenseCheckerContainer>()
        ConfigurationUtil.isYoutrackHosted = true
        try {
            // Hosted with the free licence that the finally block restores, polling slows to every
            // 10 minutes.
            assertEquals("0 0/10 * * * ?", scheduling.cron)
            // the listener reschedules on the change
            licence.changeLicenseParams(CharismaLicenseCheckerContainer.LicenseParamsShort(100, isFree = false))
            assertEquals("0 0/2 * * * ?", scheduling.cron)
        } finally {
            licence.changeLicenseParams(CharismaLicenseCheckerContainer.FREE)
            ConfigurationUtil.isYoutrackHosted = false
        }
        // The property sets the interval in minutes directly; "5" becomes 0/5 in the minutes
        // field.
        System.setProperty("jetbrains.youtrack.import.continuous.scheduling.minutes", "5")
        try {
            assertEquals("0 0/5 * * * ?", scheduling.cron)
        } finally {
            System.clearProperty("jetbrains.youtrack.import.continuous.scheduling.minutes")
        }
    }

    @Test
    fun `execute starts the continuous configurations that are not running`() {
        // Three fresh configurations; only started and running are made continuous, and oneShot is
        // left one-shot.
        val (started, oneShot, running) = List(3) { newImportConfiguration() }
        transactional { started.continuous = true; running.continuous = true }
        try {
            // execute is called inside running's import context, so running counts as already
            // running and must not be started again.
            inImportContext(running) { transactional { scheduling.execute() } }
            // The test waits until started gets a status rather than checking right away.
            await { transactional { started.getParameter("status") != null } }
            transactional {
                assertNull(oneShot.getParameter("status"))
                // Neither the non-continuous configuration nor the one already running is expected
                // to get a status.
                assertNull(running.getParameter("status"))
            }
        } finally {
            transactional { started.continuous = false; running.continuous = false }
        }
    }
}
