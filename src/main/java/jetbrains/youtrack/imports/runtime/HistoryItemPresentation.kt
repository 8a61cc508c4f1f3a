/*
 * An immutable record of one history entry: an optional id and author, its timestamp, and change
 * presentations keyed by string.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.User

internal data class HistoryItemPresentation(val id: String?,
                                            val author: User?,
                                            val timestamp: Long,
                                            val fieldChanges: Map<String, FieldChangePresentation<*>>)
