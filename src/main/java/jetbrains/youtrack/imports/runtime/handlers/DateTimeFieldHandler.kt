/*
 * Converts numbers for date-and-time fields into DateTimeFieldValue with toLong, which drops any
 * fraction, and an empty field gives a value wrapping null; the class is open for subclassing.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.FieldType

open class DateTimeFieldHandler(fieldId: String) : CustomSimpleFieldHandler<Long>(fieldId, FieldType.DATE_AND_TIME) {

    override fun transformFromNumber(number: Number, path: String): DateTimeFieldValue {
        return DateTimeFieldValue(number.toLong())
    }

    override fun createNullValue(): DateTimeFieldValue {
        return DateTimeFieldValue(null)
    }

}
