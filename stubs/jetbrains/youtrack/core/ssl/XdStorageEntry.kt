// Stand-in for the host's stored keys and certificates: a named entry.
package jetbrains.youtrack.core.ssl

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdRequiredStringProp

class XdStorageEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdStorageEntry>()

    var name by xdRequiredStringProp()
}
