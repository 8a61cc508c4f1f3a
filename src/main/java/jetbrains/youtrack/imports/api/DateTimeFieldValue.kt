/*
 * Field value for a date and time, held as a nullable Long and tagged as FieldType.DATE_AND_TIME.
 */
package jetbrains.youtrack.imports.api

open class DateTimeFieldValue(value: Long?): SimpleFieldValue<Long>(value, FieldType.DATE_AND_TIME)
