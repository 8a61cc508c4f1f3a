// Stand-in for the host's transaction helpers (jetbrains.youtrack.core): transactions of the in-memory entity store.
package jetbrains.youtrack.core

import jetbrains.exodus.database.TransientEntityStore
import kotlinx.dnq.store.container.StoreContainer

object TransientStoreContainer : StoreContainer

/** Runs the block in the thread's transaction (a new one if none runs) and flushes at its end. */
fun <T> transactional(block: () -> T): T = TransientEntityStore.instance.transactional { block() }

/** Flushes the thread's changes: the session's if one runs, else those made outside any. */
fun flush() {
    val session = TransientEntityStore.instance.threadSession
    if (session != null) session.flush() else TransientEntityStore.instance.transactional { }
}
