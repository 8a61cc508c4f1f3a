package jetbrains.youtrack.imports.api

/**
 * String representation of enumerable value. Might define description, probably with name of object,
 * and object if it's found by its name.
 */
data class EnumerableFieldPresentation(val stringPresentation: String?, val value: FieldValue?)
