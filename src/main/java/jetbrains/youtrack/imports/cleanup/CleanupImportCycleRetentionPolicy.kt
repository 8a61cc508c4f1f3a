/*
 * Resolves how many days finished import cycles are kept, reading a configuration parameter and
 * falling back to 31 when it is absent or not an integer.
 */
package jetbrains.youtrack.imports.cleanup

import jetbrains.charisma.main.config.ConfigurationParameter

internal object CleanupImportCycleRetentionPolicy {
    private const val RETENTION_POLICY_DAYS_KEY = "jetbrains.youtrack.imports.retentionPolicyDays"

    private const val RETENTION_POLICY_DAYS_DEFAULT = 31

    val retentionsPolicyDays: Int
        get() = ConfigurationParameter.getParameter(RETENTION_POLICY_DAYS_KEY)?.let {
            it.toIntOrNull()
        } ?: RETENTION_POLICY_DAYS_DEFAULT
}
