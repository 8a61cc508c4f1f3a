// Stand-in for the entity store's find-or-create helpers (kotlinx.dnq.creator): only the forms this module calls.
package kotlinx.dnq.creator

import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.exodus.entitystore.PersistentEntity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull

/** The first entity of the query, or a new one made by init. */
fun <T : XdEntity> XdNaturalEntityType<T>.findOrNew(query: XdQuery<T>, init: T.() -> Unit): T = query.firstOrNull() ?: new(init)

/**
 * The existing entity whose properties and links equal all those that init sets, or else the
 * new entity that init made.
 */
fun <T : XdEntity> XdNaturalEntityType<T>.findOrNew(init: T.() -> Unit): T = synchronized(MemoryStore.lock) {
    val created = new(init)
    val e = created.entity as PersistentEntity
    val existing = MemoryStore.all(entityType).firstOrNull { other ->
        other != e && other.type == e.type &&
            e.propertyNames.all { other.getProperty(it) == e.getProperty(it) } &&
            e.linkNames.all { other.getLinks(it).toSet() == e.getLinks(it).toSet() }
    }
    if (existing == null) created else {
        MemoryStore.discard(e)
        wrap(existing)
    }
}
