package jetbrains.youtrack.imports.model

/**
 * The state of an import configuration as the REST layer shows it: STARTING and STOPPING are held
 * in memory until the run begins or ends, RUNNING and IDLE come from the running contexts.
 */
enum class PluginUsageState {
    /**
     * STARTING and STOPPING are transient; the example waits for IDLE.
     */
    STARTING, STOPPING, RUNNING, IDLE
}
