/*
 * Pairs a document with a nullable field type and a multi flag.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.FieldType

internal data class ItemDeclaringFieldType(val issue: Document, val type: FieldType?, val multi: Boolean)
