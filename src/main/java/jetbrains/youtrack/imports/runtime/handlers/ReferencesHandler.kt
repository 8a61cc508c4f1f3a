/*
 * Carries document references from the import into persistent reference records for articles.
 * processValues only keeps the parsed list, and setValuesToDocument then writes it. For this
 * reason setValuesToDocument must follow processValues for the same document; otherwise it works
 * from the previous list or from the empty default.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Reference
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.reference.XdArticleToArticleReference
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.scripts.persistent.currentConfiguration
import org.graalvm.polyglot.Value

internal class ReferencesHandler : FieldHandler<Reference>("references") {
    /**
     * Starts empty, so setValuesToDocument creates nothing if processValues never ran.
     */
    private var values: Iterable<Reference> = emptyList()

    override fun transformFromJs(no: Any, path: String): Reference = transformReferenceFromJs(no as Value, path)

    override fun processValues(values: Iterable<Reference>, project: XdProject) {
        this.values = values
    }

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        if (document !is XdArticle) return
        // Only references from an article to another article are stored
        for (reference in values) {
            when (reference.documentType) {
                // Each call creates a new record for every matching reference, bound to the
                // current import configuration. References of any other document type fall through
                // the when and are dropped.
                XdArticle.entityType -> XdArticleToArticleReference.new {
                    this.integration = currentConfiguration
                    this.sourceDocument = document
                    this.linkedDocumentId = reference.linkedDocumentId
                    this.refToReplace = reference.refToReplace
                    this.link = reference.link
                }
            }
        }
    }

    /**
     * References produce no history events.
     */
    override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        return emptyList()
    }
}
