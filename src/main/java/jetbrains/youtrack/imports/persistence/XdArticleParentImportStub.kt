/*
 * Transient placeholder entity holding only the external ID of an article's parent container; the
 * property is required, so it must be set before commit.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdArticleParentImportStub(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdArticleParentImportStub>("ArticleParentImportStub", TransientStoreContainer)

    var externalLinkedContainerId by xdRequiredStringProp()
}
