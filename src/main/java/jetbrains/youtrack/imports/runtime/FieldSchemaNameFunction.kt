/*
 * Looks up a predefined field's schema name and returns an empty string when nothing matches.
 */
package jetbrains.youtrack.imports.runtime

internal object FieldSchemaNameFunction : (String) -> CharSequence {
  override fun invoke(name: String) =
      findPredefinedField(name)?.fieldName
          ?: ""
}
