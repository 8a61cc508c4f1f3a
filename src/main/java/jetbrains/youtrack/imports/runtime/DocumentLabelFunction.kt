/*
 * Formats a document as a braced label such as {Issue with id X}, and labels any document that is
 * not an Issue as Article.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.Issue

internal object DocumentLabelFunction : (Document) -> String {
  override fun invoke(document: Document) =
      "{" + (if (document is Issue) "Issue" else "Article") + " with id " + document.id + '}'
}
