package jetbrains.youtrack.imports.gaprest

/**
 * Parameter name under which the client script's full name is stored.
 */
const val CLIENT_SCRIPT_PARAMETER_NAME: String = "clientScriptFullName"

/**
 * The plugin usage REST entity is the import configuration.
 */
typealias PluginUsage = ImportConfiguration
