package jetbrains.youtrack.imports.model

import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import java.util.concurrent.ConcurrentHashMap

/**
 * Configurations asked to start or stop whose run has not begun or ended yet, kept in memory by
 * configuration id.
 */
class PendingPluginUsages {
    /**
     * Keyed by xdId, so every entity instance of one configuration shares the same entry.
     */
    private val states = ConcurrentHashMap<String, PluginUsageState>()

    fun starting(configuration: XdImportConfiguration) {
        states[configuration.xdId] = PluginUsageState.STARTING
    }

    fun stopping(configuration: XdImportConfiguration) {
        states[configuration.xdId] = PluginUsageState.STOPPING
    }

    fun notPending(configuration: XdImportConfiguration) {
        states.remove(configuration.xdId)
    }

    /**
     * null when nothing is pending. A newer request replaces an older state.
     */
    fun getState(configuration: XdImportConfiguration): PluginUsageState? = states[configuration.xdId]
}

val pendingPluginUsages = PendingPluginUsages()
