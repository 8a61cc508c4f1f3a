/*
 * Wraps a nullable string as a simple field value of type TEXT, unlike StringFieldValue, which
 * uses STRING.
 */
package jetbrains.youtrack.imports.api

open class TextFieldValue(value: String?) : SimpleFieldValue<String>(value, FieldType.TEXT)
