/*
 * Handles the parent link of an imported article. A plain string is used as both id and key, while
 * a script object supplies them through its target fields. Only the first collected link is kept,
 * and the target document is captured with its creation time and reporter. No history events are
 * produced for the parent.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.DocumentLink
import jetbrains.youtrack.imports.api.User
import org.mozilla.javascript.Scriptable

class ParentArticleHandler : FieldHandler<DocumentLink>("parent") {
    private var value: DocumentLink? = null
    private var documentInfo: DInfo? = null

    override fun transformFromJs(no: Any, path: String): DocumentLink {
        return when (no) {
            is String -> DocumentLink("parent", DocumentInfo(no, no))
            is Scriptable -> DocumentLink("parent", no.toDocumentInfo(path))
            else -> throw IllegalArgumentException("Error processing link to parent. Unknown object type: ${no.javaClass.name}")
        }
    }

    override fun processValues(values: Iterable<DocumentLink>, project: XdProject) {
        // first() throws NoSuchElementException on an empty iterable, so at least one link must be
        // passed; any links after the first are ignored.
        value = values.first()
    }

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        // Only the document, its creation time and its reporter are stored; fieldHr is not read
        // here.
        documentInfo = DInfo(document, document.created, document.reporter)
    }

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long,
                                 addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> = emptyList()
}
