package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.scripts.model.AbstractScriptingContext
import jetbrains.youtrack.scripts.persistent.effectiveParent

/**
 * The scripting context of one import run: the run's objects by key (from the host's context),
 * the configuration it runs for, with its parameters, and the pacing of user exports to the hub.
 */
class ImportContext(override val pluginConfiguration: XdImportConfiguration) : AbstractScriptingContext() {
    /**
     * One adapter per context, over the configuration this run was started for.
     */
    val parameters = ImportPersistentEvalParamsAdapter(pluginConfiguration)

    /**
     * External ids are kept per umbrella configuration, so configurations sharing a source share
     * them.
     */
    val pluginUsage get() = pluginConfiguration.effectiveParent

    /**
     * New for each context, so every field starts at zero.
     */
    val hubSyncVariables = HubSyncVariables()
}

class HubSyncVariables {
    var lastUserExportStart: Long = 0
    var lastUserExportEnd: Long = 0
    var preLastUserExportDuration: Long = 0
    var adaptiveIncrease: Long = 0
}
