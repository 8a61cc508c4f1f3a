/*
 * Abstract base entity for import field snapshots, registered in the transient store container;
 * subclasses such as XdArticleImportSnapshot add their own links.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

abstract class XdAbstractImportFieldSnapshot(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdArticleImportSnapshot>("AbstractImportFieldSnapshot", TransientStoreContainer)
}
