/*
 * Describes one declared field: its document key, location, optional name and type, whether it
 * holds several values, and whether it is private.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.FieldType

internal data class FieldDeclaration(
    val docKey: String,
    val location: String,
    val name: String?,
    val type: FieldType?,
    val multi: Boolean,
    val isPrivate: Boolean
)
