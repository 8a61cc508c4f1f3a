/*
 * Creates the scripting context factory for import runs. Its default timeout is six hours, and a
 * run that goes over the timeout ends with a localized ScriptTimeOutException.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory
import java.util.concurrent.TimeUnit

class ImportScriptingContextFactory(timeoutPropertyName: String) : ScriptingContextFactory(timeoutPropertyName) {
    companion object {
        private const val DEFAULT_TIMEOUT: Long = 6 * 60 * 60 * 1000 // 6 hours
    }

    override val defaultTimeout: Long
        get() = DEFAULT_TIMEOUT

    override fun reportScriptTimedOut() {
        // The timeout is in milliseconds, so the 21,600,000 ms default is shown in the message as
        // 360 minutes.
        val minutes = TimeUnit.MILLISECONDS.toMinutes(timeout)
        throw ScriptTimeOutException(localizer.localizedMsg("ImportScriptingContextFactory.Import_timed_out_It_s_execution_took_more_than_{0}", minutes))
    }
}

/**
 * The context factory of import runs; the timeout may be set by this system property.
 */
val importScriptingContextFactory = ImportScriptingContextFactory("jetbrains.youtrack.import.timeout")
