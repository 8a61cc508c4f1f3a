/*
 * Holds a nullable integer tagged with the INTEGER field type.
 */
package jetbrains.youtrack.imports.api

open class IntegerFieldValue(value: Int?): SimpleFieldValue<Int>(value, FieldType.INTEGER)
