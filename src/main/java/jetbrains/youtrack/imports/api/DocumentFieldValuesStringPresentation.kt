package jetbrains.youtrack.imports.api

/**
 * Simple representation of field values.
 * @param values list of field string presentation values
 * @see DocumentFieldValues
 * @see FieldValue
 */
data class DocumentFieldValuesStringPresentation(val values: Iterable<String>) : DocumentFieldValues
