package jetbrains.youtrack.imports.api

/**
 * The values of one document field, either typed (DocumentFieldValue) or as strings
 * (DocumentFieldValuesStringPresentation).
 */
interface DocumentFieldValues
