// Stand-in for the entity store's singleton types (kotlinx.dnq.singleton): only the members this module calls.
package kotlinx.dnq.singleton

import jetbrains.exodus.entitystore.MemoryStore
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.store.container.StoreContainer

/** A type with one entity, created and initialised by initSingleton on first get(). */
abstract class XdSingletonEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer? = null) :
    XdNaturalEntityType<T>(entityType, storeContainer) {

    open fun T.initSingleton() {}

    fun get(): T = synchronized(MemoryStore.lock) {
        MemoryStore.all(entityType).firstOrNull()?.let(::wrap) ?: new { initSingleton() }
    }
}
