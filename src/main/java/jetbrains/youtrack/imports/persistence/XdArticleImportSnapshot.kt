/*
 * Transient-store snapshot entity tying one article to the import cycle that recorded it; deleting
 * either linked target cascades to delete the snapshot.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.article.XdArticle
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1

class XdArticleImportSnapshot(entity: Entity) : XdAbstractImportFieldSnapshot(entity) {
    companion object : XdNaturalEntityType<XdArticleImportSnapshot>("ArticleImportSnapshot", TransientStoreContainer)

    var container by xdLink1(XdArticle, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Two-way link: the cycle reaches this snapshot through its articleParentSnapshots property.
     */
    var cycle: XdImportCycle by xdLink1(XdImportCycle::articleParentSnapshots, onDelete = OnDeletePolicy.FAIL, onTargetDelete = OnDeletePolicy.CASCADE)
}
