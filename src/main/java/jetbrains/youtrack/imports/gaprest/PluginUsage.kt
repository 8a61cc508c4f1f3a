package jetbrains.youtrack.imports.gaprest

/**
 * Parameter name under which the client script's full name is stored.
 */
const val CLIENT_SCRIPT_PARAMETER_NAME: String = "clientScriptFullName"
