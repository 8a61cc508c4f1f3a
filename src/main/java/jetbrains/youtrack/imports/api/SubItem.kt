/*
 * Sealed base for sub-item field values, holding an id plus the author and time of creation and of
 * the last update.
 */
package jetbrains.youtrack.imports.api

sealed class SubItem(
    val id: String,
    val author: User,
    val created: Long,
    val updatedBy: User,
    val updated: Long
) : FieldValue
