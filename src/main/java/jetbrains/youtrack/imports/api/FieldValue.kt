package jetbrains.youtrack.imports.api

/**
 * A single value of a document field; its type tells which field types may hold it.
 */
interface FieldValue {
    /**
     * Used as a field's type when the schema does not declare it.
     */
    val type: FieldType
}
