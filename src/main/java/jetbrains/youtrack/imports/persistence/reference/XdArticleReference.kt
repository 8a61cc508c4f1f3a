/*
 * Base for imported references whose target is an article, found through the external id stored on
 * the reference.
 */
package jetbrains.youtrack.imports.persistence.reference

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.scripts.persistent.findByExternalId
import kotlinx.dnq.XdNaturalEntityType

abstract class XdArticleReference(entity: Entity) : XdDocumentReference(entity) {

    /**
     * Null when no article has linkedDocumentId as its external id; otherwise that article's
     * readable id.
     */
    override val reference: String?
        get() = XdArticle.findByExternalId(this.linkedDocumentId)?.idReadable

    companion object : XdNaturalEntityType<XdArticleReference>(storeContainer = TransientStoreContainer)
}
