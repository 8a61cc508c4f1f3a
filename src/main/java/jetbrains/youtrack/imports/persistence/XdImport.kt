/*
 * Wraps a stored import entity with a persisted continuous flag and forwards start and stop to its
 * legacy ImportImpl type, looked up through the companion.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.legacy.XdLegacyEntityType
import jetbrains.youtrack.imports.persistent.ImportImpl
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp

abstract class XdImport(entity: Entity) : XdEntity(entity) {

    var continuous by xdBooleanProp()

    fun start() {
        (Companion.getMpsType(this) as ImportImpl).start(this.entity)
    }

    fun stop() {
        (Companion.getMpsType(this) as ImportImpl).stop(this.entity)
    }

    companion object : XdLegacyEntityType<ImportImpl, XdImport>()

}
