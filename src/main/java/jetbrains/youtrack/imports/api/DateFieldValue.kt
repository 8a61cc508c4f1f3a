/*
 * Field value for a date, held as a nullable Long and tagged as FieldType.DATE.
 */
package jetbrains.youtrack.imports.api

open class DateFieldValue(value: Long?): SimpleFieldValue<Long>(value, FieldType.DATE)
