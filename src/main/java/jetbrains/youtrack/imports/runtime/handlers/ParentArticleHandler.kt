/*
 * Handles an article's parent reference during import. A script value is read into a ParentValue,
 * and processValues keeps one of them. That kept value then either goes onto a new import snapshot
 * as a parent stub, or becomes parent-removal and parent-addition events. When no value is
 * present, no parent stub or event is made.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.ParentValue
import jetbrains.youtrack.imports.api.PredefinedField
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.XdArticleImportSnapshot
import jetbrains.youtrack.imports.persistence.XdArticleParentImportStub
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.StubArticleParentEventHandler
import jetbrains.youtrack.imports.runtime.importCycle
import jetbrains.youtrack.imports.runtime.references.parentStub
import org.graalvm.polyglot.Value

class ParentArticleHandler : FieldHandler<ParentValue>("parent") {

  override fun transformFromJs(no: Any, path: String): ParentValue =
    when (no) {
        is String -> ParentValue(DocumentInfo(no, no))
        is Value -> ParentValue(no.toDocumentInfo(path))
        else -> throw IllegalArgumentException("Error processing link to parent. Unknown object type: ${no.javaClass.name}")
    }

  /**
   * Holds at most one parent, and stays null when no values were given.
   */
  private var value: ParentValue? = null

  override fun processValues(values: Iterable<ParentValue>, project: XdProject) {
    // Only the first value counts, and any further parents are ignored.
    value = values.firstOrNull()
  }

  override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
    // Each call creates a new snapshot rather than looking one up, and the document must be an
    // XdArticle or the cast throws.
    XdArticleImportSnapshot.new {
      this.container = document as XdArticle
      this.cycle = importCycle
      // With no parent value the stub is null, and the snapshot gets no parent stub.
      val stub: XdArticleParentImportStub? = value?.let { v ->
        XdArticleParentImportStub.new {
          // Only the parent's id is stored in the stub.
          this.externalLinkedContainerId = v.target.id
        }
      }
      this.parentStub = stub
    }

  }

  override fun asEventHandlers(path: String,
                               document: XdProjectDocument,
                               author: User?,
                               timestamp: Long,
                               addedValuesHandler: FieldHandler<*>): List<EventHandler> {
    val eventHandlers = mutableListOf<EventHandler>()
    // This handler's parent is reported as removed, then the parent held by addedValuesHandler as
    // added. Both use the predefined parent field id as the link type and are always outbound.
    value?.let { removedParent ->
      eventHandlers.add(StubArticleParentEventHandler(path, timestamp, author,
        target = document, linkType = PredefinedField.PARENT.fieldId, outbound = true,
        removed = true, externalLinkedContainerId = removedParent.target.id))
    }
    (addedValuesHandler as ParentArticleHandler).value?.let { addedParent ->
      eventHandlers.add(StubArticleParentEventHandler(path, timestamp, author,
        target = document, linkType = PredefinedField.PARENT.fieldId, outbound = true,
        removed = false, externalLinkedContainerId = addedParent.target.id))
    }
    return eventHandlers
  }

}
