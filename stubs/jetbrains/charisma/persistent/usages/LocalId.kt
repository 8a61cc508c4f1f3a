// Stand-in for the host's local id of an entity: its number among the entities of its type.
package jetbrains.charisma.persistent.usages

import kotlinx.dnq.XdEntity

val XdEntity.localId: Long get() = entity.id.localId
