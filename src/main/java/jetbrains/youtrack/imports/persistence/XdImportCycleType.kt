package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType
import kotlinx.dnq.enumField

/**
 * Enum entity describing the type of an [XdImportCycle].
 */
@Suppress("PropertyName")
class XdImportCycleType(entity: Entity) : XdEnumEntity(entity) {
    /**
     * Kept in the transient store container, like the cycle entities it describes.
     */
    companion object : XdEnumEntityType<XdImportCycleType>("ImportCycleType", TransientStoreContainer) {
        /**
         * Marks a cycle responsible for retrieving projects.
         */
        val PROJECTS_RETRIEVAL by enumField { }
    }
}
