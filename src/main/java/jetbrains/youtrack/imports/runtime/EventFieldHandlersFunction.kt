/*
 * Turns one document's entry of name-to-handler maps into that map's handler collection, dropping
 * both the document key and the names.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.FieldValue

internal object EventFieldHandlersFunction : (Map.Entry<Document, Map<String, FieldHandler<FieldValue>>>) -> Collection<FieldHandler<FieldValue>> {
  override fun invoke(entry: Map.Entry<Document, Map<String, FieldHandler<FieldValue>>>) = entry.value.values
}
