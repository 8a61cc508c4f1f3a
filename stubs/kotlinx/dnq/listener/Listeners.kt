// Stand-in for the entity store's entity listeners (kotlinx.dnq.listener): only removal is reported, the members this module calls.
package kotlinx.dnq.listener

import jetbrains.exodus.entitystore.TransientChangesMultiplexer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType

/** Told of the removal of an entity of its type: the Sync calls come on delete() and may refuse it, removed() after the flush. */
interface XdEntityListener<in T : XdEntity> {
    fun removedSyncBeforeConstraints(removed: T) {}
    fun removedSync(removed: T) {}
    fun removed(removed: T) {}
}

fun <T : XdEntity> TransientChangesMultiplexer.addListener(entityType: XdEntityType<T>, listener: XdEntityListener<T>) {
    TransientChangesMultiplexer.listeners += entityType to listener
}
