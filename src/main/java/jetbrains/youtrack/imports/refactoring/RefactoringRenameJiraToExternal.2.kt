package jetbrains.youtrack.imports.refactoring

/**
 * Used as the URL value when no host has been given, so an empty URL is just the scheme prefix.
 */
private const val EMPTY_JIRA_URL = "http://"
