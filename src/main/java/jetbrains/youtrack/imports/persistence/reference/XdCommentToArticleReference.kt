/*
 * Reference whose source text is an article comment, pointing at an article found through the
 * inherited external-id lookup.
 */
package jetbrains.youtrack.imports.persistence.reference

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

open class XdCommentToArticleReference(entity: Entity) : XdArticleReference(entity) {
    companion object : XdNaturalEntityType<XdCommentToArticleReference>(storeContainer = TransientStoreContainer)

    /**
     * CASCADE: deleting the comment also deletes this reference.
     */
    override var sourceDocument: XdArticleComment by xdLink1(XdArticleComment, onTargetDelete = OnDeletePolicy.CASCADE)
}
