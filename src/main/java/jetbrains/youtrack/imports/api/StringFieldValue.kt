/*
 * Wraps a nullable string as a simple field value of type STRING.
 */
package jetbrains.youtrack.imports.api

open class StringFieldValue(value: String?) : SimpleFieldValue<String>(value, FieldType.STRING)
