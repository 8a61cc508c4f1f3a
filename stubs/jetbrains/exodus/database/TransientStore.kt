// Stand-in for the entity store's sessions and flush listeners (jetbrains.exodus.database): in memory, only the members this module calls.
package jetbrains.exodus.database

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.ChangeSet
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.exodus.entitystore.QueryCancellingPolicy
import kotlinx.dnq.XdModel
import java.util.concurrent.CopyOnWriteArrayList

enum class EntityChangeType { ADD, UPDATE, REMOVE }

class TransientEntityChange(
    val changeType: EntityChangeType,
    val transientEntity: Entity,
    val changedProperties: Set<String>?,
    val changedLinks: Set<String>?
)

interface TransientStoreSessionListener {
    fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {}
    fun beforeFlushAfterConstraints(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {}
    fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<@JvmSuppressWildcards DataIntegrityViolationException>) {}
    fun flushed(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {}
}

/** A transaction of the current thread; flush and revert work on the thread's changes since the last flush. */
open class TransientStoreSession internal constructor(val store: TransientEntityStore) {
    /**
     * Runs the changed entities' beforeFlush hooks, then the session listeners; then the entity
     * listeners learn of the removals.
     */
    open fun flush() {
        MemoryStore.currentChanges.changes.filter { !it.value.removed && !it.key.isRemoved }.keys.toList()
            .forEach { e -> XdModel.wrapOrNull(e)?.beforeFlush() }
        val changes = MemoryStore.currentChanges
        val set: MutableSet<TransientEntityChange> = changes.changes.mapNotNullTo(LinkedHashSet()) { (e, c) ->
            when {
                c.before == null && c.removed -> null
                c.before == null -> TransientEntityChange(EntityChangeType.ADD, e, c.properties, c.linkNames)
                c.removed -> TransientEntityChange(EntityChangeType.REMOVE, e, c.properties, c.linkNames)
                else -> TransientEntityChange(EntityChangeType.UPDATE, e, c.properties, c.linkNames)
            }
        }
        try {
            TransientEntityStore.listeners.forEach { it.beforeFlushBeforeConstraints(this, set) }
            TransientEntityStore.listeners.forEach { it.beforeFlushAfterConstraints(this, set) }
        } catch (e: DataIntegrityViolationException) {
            TransientEntityStore.listeners.forEach { it.afterConstraintsFail(this, setOf(e)) }
            throw e
        }
        MemoryStore.takeChanges()
        TransientEntityStore.listeners.forEach { it.flushed(this, set) }
        set.filter { it.changeType == EntityChangeType.REMOVE }.forEach { change ->
            MemoryStore.entityListeners(change.transientEntity).forEach { (l, xd) -> l.removed(xd) }
        }
    }

    open fun revert() {
        MemoryStore.revert(MemoryStore.takeChanges())
    }
}

/** The store: opens the thread's transactions and keeps the session listeners. */
open class TransientEntityStore {
    companion object {
        internal val listeners = CopyOnWriteArrayList<TransientStoreSessionListener>()
        private val sessions = ThreadLocal<TransientStoreSession?>()
        val instance = TransientEntityStore()
    }

    val threadSession: TransientStoreSession? get() = sessions.get()

    fun addListener(listener: TransientStoreSessionListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: TransientStoreSessionListener) {
        listeners.remove(listener)
    }

    /**
     * Runs the block in the thread's transaction and flushes at its end; a nested call joins the
     * running one unless isNew. A failure reverts the transaction's changes.
     */
    fun <T> transactional(
        readonly: Boolean = false,
        queryCancellingPolicy: QueryCancellingPolicy? = null,
        isNew: Boolean = false,
        block: (TransientStoreSession) -> T
    ): T {
        // readonly is never read in this stub, so a read-only transaction may write, unlike Xodus,
        // which refuses changes in one.
        val outer = sessions.get()
        if (outer != null && !isNew) return block(outer)
        val session = TransientStoreSession(this)
        val outerChanges: ChangeSet? = outer?.let { MemoryStore.takeChanges() }
        sessions.set(session)
        try {
            return block(session).also { session.flush() }
        } catch (e: Throwable) {
            session.revert()
            throw e
        } finally {
            sessions.set(outer)
            outerChanges?.let { MemoryStore.currentChanges.changes.putAll(it.changes) }
        }
    }

    /** Removes every entity of the type. */
    fun deleteEntityTypeRefactoring(entityTypeName: String) {
        MemoryStore.deleteType(entityTypeName)
    }
}
