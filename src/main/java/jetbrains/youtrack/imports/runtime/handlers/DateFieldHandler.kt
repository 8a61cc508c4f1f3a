/*
 * Converts JavaScript numbers for a date field into DateFieldValue with toLong, which drops any
 * fraction, and an empty field gives a value holding null.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.imports.api.DateFieldValue
import jetbrains.youtrack.imports.api.FieldType

class DateFieldHandler(fieldId: String) : CustomSimpleFieldHandler<Long>(fieldId, FieldType.DATE) {

    override fun transformFromNumber(number: Number, path: String): DateFieldValue {
        return DateFieldValue(number.toLong())
    }

    override fun createNullValue(): DateFieldValue {
        return DateFieldValue(null)
    }
}
