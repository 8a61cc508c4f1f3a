package jetbrains.youtrack.imports.api

/**
 * Entity representing changes in history item.
 */
data class FieldChange(val removedValues: DocumentFieldValues?, val addedValues: DocumentFieldValues?)
