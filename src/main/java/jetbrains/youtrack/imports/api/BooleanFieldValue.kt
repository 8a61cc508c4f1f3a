/*
 * Field value holding a nullable Boolean, tagged as FieldType.BOOLEAN.
 */
package jetbrains.youtrack.imports.api

open class BooleanFieldValue(value: Boolean?): SimpleFieldValue<Boolean>(value, FieldType.BOOLEAN)
