/*
 * Returns the typeName of a given field type as a reusable function object.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.FieldType

internal object FieldTypeNameFunction : (FieldType) -> String {
  override fun invoke(fieldType: FieldType) = fieldType.typeName
}
