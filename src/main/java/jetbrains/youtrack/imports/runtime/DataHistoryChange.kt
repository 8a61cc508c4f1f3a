/*
 * One imported history entry: an author, a timestamp and field changes keyed by field name.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.User

data class DataHistoryChange(
    val id: String?,
    val author: User?,
    val timestamp: Long,
    val fieldChanges: Map<String, DataFieldChange<*>>
)
