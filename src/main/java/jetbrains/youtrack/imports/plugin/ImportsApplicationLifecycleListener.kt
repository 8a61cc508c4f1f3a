/*
 * On shutdown, stops every import that has a client entry and is either running or still starting
 * in memory. For each one, it first marks the usage as stopping in pendingPluginUsages, waits
 * briefly, then stops its scripting context. Failures are caught per configuration, so one failed
 * stop does not block the rest.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.api.application.AppLifecycleListener
import jetbrains.youtrack.api.application.ApplicationState
import jetbrains.youtrack.api.application.OnApplicationState
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.imports.model.PluginUsageState
import jetbrains.youtrack.imports.model.isRunning
import jetbrains.youtrack.imports.model.pendingPluginUsages
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.runtime.importLogger
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import org.springframework.stereotype.Service

@Service
@LocalScoped
class ImportsApplicationLifecycleListener : AppLifecycleListener {

    @OnApplicationState(ApplicationState.SHUTTING_DOWN)
    fun stopImports() {
        // The client-entry filter runs in the query, but the running and in-memory checks need
        // each entity, so they run on the sequence.
        XdImportConfiguration.all().filter { it.noClientEntry eq false }.asSequence().filter { configuration ->
            val running = configuration.isRunning()
            val inMemoryState = pendingPluginUsages.getState(configuration)
            // STARTING catches imports that have been launched but are not yet reported as
            // running.
            running || inMemoryState === PluginUsageState.STARTING
        }.forEach { configuration ->
            try {
                importLogger.info("Stopping running import for client entry ${configuration.clientEntry.plugin.name}")
                pendingPluginUsages.stopping(configuration)
                // Each stopped import adds 100 ms to shutdown, spent between recording the
                // stopping state and stopping the context.
                Thread.sleep(100)
                scriptingContextHolder.stop(configuration)
            } catch (t: Throwable) {
                // Only the plugin name is logged, not the exception, and the loop goes on to the
                // next configuration.
                importLogger.warn("Failed to stop import for client entry ${configuration.clientEntry.plugin.name}")
            }
        }
    }
}
