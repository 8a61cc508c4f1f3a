/*
 * Reference whose source text is an article and whose target is another article, found by external
 * id through XdArticleReference.
 */
package jetbrains.youtrack.imports.persistence.reference

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.article.XdArticle
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

open class XdArticleToArticleReference(entity: Entity) : XdArticleReference(entity) {
    companion object : XdNaturalEntityType<XdArticleToArticleReference>(storeContainer = TransientStoreContainer)

    /**
     * CASCADE: deleting the source article also deletes this reference.
     */
    override var sourceDocument: XdArticle by xdLink1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)
}
