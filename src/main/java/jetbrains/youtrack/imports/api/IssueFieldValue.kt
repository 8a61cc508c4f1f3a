/*
 * Holds a field's values as typed FieldValue objects rather than as plain strings.
 */
package jetbrains.youtrack.imports.api

data class IssueFieldValue<out T : FieldValue>(val values: Iterable<T>) : IssueFieldValues
