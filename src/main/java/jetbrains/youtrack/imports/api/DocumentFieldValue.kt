package jetbrains.youtrack.imports.api

/**
 * Object which stores enumerable field value as a list of values.
 * Use DocumentFieldValue for passing issue attributes to importer.
 * @param values list of field values
 * @see DocumentFieldValues
 * @see FieldValue
 */
data class DocumentFieldValue<out T : FieldValue>(val values: Iterable<T>) : DocumentFieldValues
