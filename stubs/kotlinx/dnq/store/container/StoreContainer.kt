// Stand-in for the entity store's store holder (kotlinx.dnq.store.container): only the members this module calls.
package kotlinx.dnq.store.container

import jetbrains.exodus.database.TransientEntityStore

interface StoreContainer {
    val store: TransientEntityStore get() = TransientEntityStore.instance
}
