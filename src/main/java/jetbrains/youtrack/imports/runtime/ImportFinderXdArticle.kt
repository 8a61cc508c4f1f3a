/*
 * Resolves an import-source document to the article already stored under the same external ID, for
 * the shared project-document finder contract.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.scripts.persistent.findByExternalId

object ImportFinderXdArticle : ImportFinderXdProjectDocument<XdArticle>() {
    override fun findXdProjectDocument(document: Document): XdProjectDocument? {
        return findByExternalId(XdArticle, document.id)
    }
}
