/*
 * Handles float custom fields: any numeric script value becomes a Double, so 3 becomes 3.0, and an
 * empty value is FloatFieldValue(null).
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.FloatFieldValue

class FloatFieldHandler(fieldId: String) : CustomSimpleFieldHandler<Double>(fieldId, FieldType.FLOAT) {
    override fun transformFromNumber(number: Number, path: String) = FloatFieldValue(number.toDouble())

    override fun createNullValue(): FloatFieldValue = FloatFieldValue(null)
}
