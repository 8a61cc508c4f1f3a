/*
 * Handles INTEGER custom fields: incoming numbers become an IntegerFieldValue through toInt, which
 * drops any fraction, and a null value wraps null.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.IntegerFieldValue

class IntegerFieldHandler(fieldId: String) : CustomSimpleFieldHandler<Int>(fieldId, FieldType.INTEGER) {
  override fun transformFromNumber(number: Number, path: String) = IntegerFieldValue(number.toInt())
  override fun createNullValue() = IntegerFieldValue(null)
}
