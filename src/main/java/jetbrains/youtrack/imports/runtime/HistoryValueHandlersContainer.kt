/*
 * Holds one history entry with an optional id and author, a timestamp, and a change container for
 * each field keyed by string, in the same shape as HistoryItemPresentation.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.User

internal data class HistoryValueHandlersContainer(val id: String?,
                                                  val author: User?,
                                                  val timestamp: Long,
                                                  val fieldChangeContainers: Map<String, FieldChangeValueHandlersContainer>)
