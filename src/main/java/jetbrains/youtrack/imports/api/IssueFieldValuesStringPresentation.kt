/*
 * Holds a field's values as plain strings rather than as typed FieldValue objects.
 */
package jetbrains.youtrack.imports.api

data class IssueFieldValuesStringPresentation(val values: Iterable<String>) : IssueFieldValues
