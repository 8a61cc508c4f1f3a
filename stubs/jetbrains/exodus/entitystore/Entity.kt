// Stand-in for the entity store's raw entity API (jetbrains.exodus.entitystore): one in-memory store, only the members this module calls.
package jetbrains.exodus.entitystore

import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel

interface EntityId {
    val typeId: Int
    val localId: Long
}

data class PersistentEntityId(override val typeId: Int, override val localId: Long) : EntityId {
    override fun toString() = "$typeId-$localId"
}

interface EntityIterable : Iterable<Entity>

class EntityIterableImpl(private val source: () -> Iterable<Entity>) : EntityIterable {
    override fun iterator(): Iterator<Entity> = source().toList().iterator()
}

interface Entity : Comparable<Entity> {
    val type: String
    val id: EntityId
    fun toIdString(): String = id.toString()
    fun getProperty(propertyName: String): Comparable<*>?
    fun setProperty(propertyName: String, value: Comparable<*>): Boolean
    fun deleteProperty(propertyName: String): Boolean
    val propertyNames: List<String>
    fun getBlobString(blobName: String): String?
    fun setBlobString(blobName: String, blobString: String)
    fun deleteBlob(blobName: String): Boolean
    fun getLink(linkName: String): Entity?
    fun setLink(linkName: String, target: Entity?): Boolean
    fun addLink(linkName: String, target: Entity): Boolean
    fun deleteLink(linkName: String, target: Entity): Boolean
    fun deleteLinks(linkName: String)
    fun getLinks(linkName: String): EntityIterable
    val linkNames: List<String>
    fun delete(): Boolean
    val isRemoved: Boolean
    /**
     * Orders entities by their id strings compared as text, so "10-1" sorts before "2-1"; the
     * Xodus entity compares ids as numbers, the type id first and then the local id.
     */
    override fun compareTo(other: Entity) = toIdString().compareTo(other.toIdString())
}

/** An entity of the in-memory store; all of its reads and writes take the store's lock. */
class PersistentEntity internal constructor(override val type: String, override val id: PersistentEntityId) : Entity {
    internal val props = HashMap<String, Comparable<*>>()
    internal val blobs = HashMap<String, String>()
    internal val links = HashMap<String, LinkedHashSet<PersistentEntity>>()
    internal var removed = false

    override fun getProperty(propertyName: String) = MemoryStore.read { props[propertyName] }
    override fun setProperty(propertyName: String, value: Comparable<*>) = MemoryStore.write(this, prop = propertyName) {
        props.put(propertyName, value) != value
    }
    override fun deleteProperty(propertyName: String) = MemoryStore.write(this, prop = propertyName) { props.remove(propertyName) != null }
    override val propertyNames get() = MemoryStore.read { props.keys.toList() }
    override fun getBlobString(blobName: String) = MemoryStore.read { blobs[blobName] }
    override fun setBlobString(blobName: String, blobString: String) {
        MemoryStore.write(this, prop = blobName) { blobs[blobName] = blobString }
    }
    override fun deleteBlob(blobName: String) = MemoryStore.write(this, prop = blobName) { blobs.remove(blobName) != null }
    override fun getLink(linkName: String): Entity? = MemoryStore.read { links[linkName]?.firstOrNull() }
    override fun setLink(linkName: String, target: Entity?) = MemoryStore.write(this, link = linkName) {
        val old = links.remove(linkName)
        if (target != null) links[linkName] = linkedSetOf(target as PersistentEntity)
        old?.singleOrNull() != target
    }
    override fun addLink(linkName: String, target: Entity) = MemoryStore.write(this, link = linkName) {
        links.getOrPut(linkName) { LinkedHashSet() }.add(target as PersistentEntity)
    }
    override fun deleteLink(linkName: String, target: Entity) = MemoryStore.write(this, link = linkName) {
        links[linkName]?.remove(target) ?: false
    }
    override fun deleteLinks(linkName: String) {
        MemoryStore.write(this, link = linkName) { links.remove(linkName) }
    }
    override fun getLinks(linkName: String): EntityIterable = EntityIterableImpl { MemoryStore.read { links[linkName]?.toList() ?: emptyList() } }
    override val linkNames get() = MemoryStore.read { links.filterValues { it.isNotEmpty() }.keys.toList() }
    override fun delete(): Boolean = MemoryStore.delete(this)
    override val isRemoved get() = removed

    override fun equals(other: Any?) = other is Entity && other.id == id
    override fun hashCode() = id.hashCode()
    override fun toString() = "$type[${toIdString()}]"
}

/** What one thread changed since its last flush, with the state each entity had before, for revert. */
class ChangeSet {
    class Change(val before: Snapshot?) {
        val properties = LinkedHashSet<String>()
        val linkNames = LinkedHashSet<String>()
        var removed = false
    }

    class Snapshot(e: PersistentEntity) {
        val props = HashMap(e.props)
        val blobs = HashMap(e.blobs)
        val links = e.links.mapValuesTo(HashMap()) { LinkedHashSet(it.value) }
        val removed = e.removed
    }

    val changes = LinkedHashMap<PersistentEntity, Change>()
}

/** The single in-memory store behind both the typed and the raw API; one lock guards it. */
object MemoryStore {
    val lock = Any()
    private var lastLocalId = 0L
    private val typeIds = HashMap<String, Int>()
    private val byType = HashMap<String, LinkedHashSet<PersistentEntity>>()
    private val changeSets = ThreadLocal.withInitial { ChangeSet() }

    val currentChanges: ChangeSet get() = changeSets.get()

    fun takeChanges(): ChangeSet = changeSets.get().also { changeSets.set(ChangeSet()) }

    fun <T> read(block: () -> T): T = synchronized(lock, block)

    fun <T> write(e: PersistentEntity, prop: String? = null, link: String? = null, block: () -> T): T = synchronized(lock) {
        check(!e.removed) { "Entity $e is removed" }
        touch(e).apply { prop?.let { properties += it }; link?.let { linkNames += it } }
        block()
    }

    private fun touch(e: PersistentEntity) = currentChanges.changes.getOrPut(e) { ChangeSet.Change(ChangeSet.Snapshot(e)) }

    fun newEntity(type: String): PersistentEntity = synchronized(lock) {
        val typeId = typeIds.getOrPut(type) { typeIds.size }
        // Local ids come from one counter shared by every type, so no two entities in this stub
        // share a local id; Xodus numbers entities separately within each type, so entities of two
        // types there can have the same local id.
        PersistentEntity(type, PersistentEntityId(typeId, ++lastLocalId)).also {
            byType.getOrPut(type) { LinkedHashSet() } += it
            currentChanges.changes[it] = ChangeSet.Change(null)
        }
    }

    fun isNew(e: Entity) = synchronized(lock) { currentChanges.changes[e]?.let { it.before == null } ?: false }

    /** Entities of the type and of its subtypes, in the order of creation. */
    fun all(type: String): List<Entity> = synchronized(lock) {
        byType.filterKeys { XdModel.isSubtype(it, type) }.values.flatten().sortedBy { it.id.localId }
    }

    /** Forgets a just created entity and the links to it (used when a lookup finds an existing one). */
    fun discard(e: PersistentEntity) = synchronized(lock) {
        byType[e.type]?.remove(e)
        byType.values.forEach { all -> all.forEach { src -> src.links.values.forEach { it.remove(e) } } }
        currentChanges.changes.remove(e)
        e.removed = true
    }

    /**
     * Deletes the entity: the listeners of its type may refuse first; then links to it are
     * cleared, and the entities whose link policy says CASCADE are deleted with it.
     */
    fun delete(e: PersistentEntity): Boolean {
        if (e.removed) return false
        val listeners = entityListeners(e)
        listeners.forEach { (l, xd) -> l.removedSyncBeforeConstraints(xd) }
        listeners.forEach { (l, xd) -> l.removedSync(xd) }
        val cascade = ArrayList<PersistentEntity>()
        synchronized(lock) {
            if (e.removed) return false
            val incoming = byType.values.flatten().flatMap { src ->
                src.links.filterValues { e in it }.keys.map { src to it }
            }
            incoming.forEach { (src, link) ->
                if (src != e && XdModel.linkPolicy(src.type, link).onTargetDelete == kotlinx.dnq.link.OnDeletePolicy.FAIL)
                    throw jetbrains.exodus.database.exceptions.DataIntegrityViolationException("$e is still referenced by $src.$link", entity = e)
            }
            e.links.forEach { (link, targets) ->
                if (XdModel.linkPolicy(e.type, link).onDelete == kotlinx.dnq.link.OnDeletePolicy.CASCADE) cascade += targets
            }
            incoming.forEach { (src, link) ->
                if (XdModel.linkPolicy(src.type, link).onTargetDelete == kotlinx.dnq.link.OnDeletePolicy.CASCADE) cascade += src
                if (!src.removed) write(src, link = link) { src.links[link]?.remove(e) }
            }
            touch(e).removed = true
            e.removed = true
            byType[e.type]?.remove(e)
        }
        cascade.forEach { delete(it) }
        return true
    }

    @Suppress("UNCHECKED_CAST")
    internal fun entityListeners(e: Entity): List<Pair<XdEntityListener<XdEntity>, XdEntity>> =
        TransientChangesMultiplexer.listeners.filter { XdModel.isSubtype(e.type, it.first.entityType) }
            .map { (_, l) -> (l as XdEntityListener<XdEntity>) to XdModel.wrap(e) }

    /** Puts back every entity the change set touched as it was before. */
    fun revert(changes: ChangeSet) = synchronized(lock) {
        changes.changes.forEach { (e, change) ->
            val before = change.before
            if (before == null) {
                e.removed = true
                byType[e.type]?.remove(e)
            } else {
                e.props.clear(); e.props.putAll(before.props)
                e.blobs.clear(); e.blobs.putAll(before.blobs)
                e.links.clear(); e.links.putAll(before.links)
                e.removed = before.removed
                if (!e.removed) byType.getOrPut(e.type) { LinkedHashSet() } += e
            }
        }
    }

    /** Drops every entity of the type (a migration's type removal). */
    fun deleteType(type: String) = synchronized(lock) {
        byType.remove(type)?.forEach { it.removed = true }
    }
}

/** Holds the entity listeners of the typed API (kotlinx.dnq.listener.addListener). */
open class TransientChangesMultiplexer {
    companion object {
        internal val listeners = java.util.concurrent.CopyOnWriteArrayList<Pair<XdEntityType<*>, XdEntityListener<*>>>()
    }
}

/** Marker for the cancelling policy a transaction may be given; the stand-in ignores it. */
interface QueryCancellingPolicy
