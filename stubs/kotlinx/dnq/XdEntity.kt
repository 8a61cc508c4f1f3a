// Stand-in for the entity store's typed API (kotlinx.dnq): in memory, only the members this module calls.
package kotlinx.dnq

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityId
import jetbrains.exodus.entitystore.MemoryStore
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.XdQueryImpl
import kotlinx.dnq.store.container.StoreContainer
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KProperty1

/** The typed wrapper of an entity; two wrappers of one entity are equal. */
abstract class XdEntity(val entity: Entity) {
    val xdId: String get() = entity.toIdString()
    val entityId: EntityId get() = entity.id
    /** Created since the current thread's last flush. */
    val isNew: Boolean get() = MemoryStore.isNew(entity)
    val isRemoved: Boolean get() = entity.isRemoved

    open fun delete() {
        entity.delete()
    }

    /** Called for each changed entity when its transaction flushes. */
    open fun beforeFlush() {}

    override fun equals(other: Any?) = other is XdEntity && other.entity == entity
    override fun hashCode() = entity.hashCode()
    override fun toString() = "${javaClass.simpleName}[$xdId]"
}

/**
 * The type of an entity class, held by its companion. The type name is the one given, or the
 * class's simple name without its "Xd" prefix.
 */
abstract class XdEntityType<out T : XdEntity>(entityType: String? = null, val storeContainer: StoreContainer? = null) {
    val entityClass: Class<*> = javaClass.enclosingClass ?: javaClass
    open val entityType: String = entityType ?: entityClass.simpleName.removePrefix("Xd")

    init {
        // In this stub every type registers itself when constructed. The library registers types
        // only through XdModel calls such as registerNodes or a classpath scan.
        XdModel.register(this)
    }

    @Suppress("UNCHECKED_CAST")
    fun wrap(entity: Entity): T = XdModel.wrap(entity, entityClass) as T

    fun all(): XdQuery<T> = XdQueryImpl(this) { MemoryStore.all(entityType) }
}

abstract class XdNaturalEntityType<T : XdEntity>(entityType: String? = null, storeContainer: StoreContainer? = null) :
    XdEntityType<T>(entityType, storeContainer) {

    /** Creates the entity and runs init on it. */
    open fun new(init: T.() -> Unit = {}): T = wrap(MemoryStore.newEntity(entityType)).apply(init)
}

/** A companion that wraps its entities itself instead of through the (Entity) constructor. */
interface XdNaturalWrapper {
    fun naturalWrap(entity: Entity): XdEntity
}

open class XdEnumEntity(entity: Entity) : XdEntity(entity) {
    open val name: String get() = entity.getProperty(ENUM_CONST_NAME) as String

    companion object {
        const val ENUM_CONST_NAME = "__ENUM_CONST_NAME__"
    }
}

/** Enum entities: each `val X by enumField { }` is the entity named X, created with init on first use. */
abstract class XdEnumEntityType<T : XdEnumEntity>(entityType: String? = null, storeContainer: StoreContainer? = null) :
    XdEntityType<T>(entityType, storeContainer) {

    fun enumField(init: T.() -> Unit = {}): kotlin.properties.ReadOnlyProperty<XdEnumEntityType<T>, T> =
        kotlin.properties.ReadOnlyProperty { _, property -> get(property.name, init) }

    fun get(name: String, init: T.() -> Unit = {}): T = synchronized(MemoryStore.lock) {
        MemoryStore.all(entityType).firstOrNull { it.getProperty(XdEnumEntity.ENUM_CONST_NAME) == name }?.let(::wrap)
            ?: MemoryStore.newEntity(entityType).let {
                it.setProperty(XdEnumEntity.ENUM_CONST_NAME, name)
                wrap(it).apply(init)
            }
    }
}

fun <T : XdEnumEntity> XdEnumEntityType<T>.enumField(init: T.() -> Unit = {}) = enumField(init)

/** Wraps the entity in the class registered for its type, or else in T. */
inline fun <reified T : XdEntity> Entity.toXd(): T = XdModel.wrap(this, T::class.java) as T

class XdHierarchyNode(val entityType: XdEntityType<*>, val linkProperties: Map<String, LinkProperty>) {
    class LinkProperty(val dbPropertyName: String, val onDelete: OnDeletePolicy, val onTargetDelete: OnDeletePolicy)
}

/** Declares extension properties (links) of entity types. */
interface XdModelPlugin {
    val typeExtensions: List<KProperty1<out XdEntity, *>> get() = emptyList()
}

/** The registry of entity types (by name and class) and of the links their delegates declared. */
object XdModel {
    private val byName = ConcurrentHashMap<String, XdEntityType<*>>()
    private val byClass = ConcurrentHashMap<Class<*>, XdEntityType<*>>()
    // link properties by declaring class; Any::class holds extension links, declared for every type
    private val links = ConcurrentHashMap<Class<*>, MutableMap<String, XdHierarchyNode.LinkProperty>>()
    private val defaultLink = XdHierarchyNode.LinkProperty("", OnDeletePolicy.CLEAR, OnDeletePolicy.CLEAR)

    fun register(type: XdEntityType<*>) {
        byName.putIfAbsent(type.entityType, type)
        byClass.putIfAbsent(type.entityClass, type)
    }

    fun registerNodes(vararg types: XdEntityType<*>) = types.forEach(::register)

    fun registerPlugin(plugin: XdModelPlugin) = plugin.typeExtensions.forEach {
        links.getOrPut(Any::class.java) { ConcurrentHashMap() }.putIfAbsent(it.name, XdHierarchyNode.LinkProperty(it.name, OnDeletePolicy.CLEAR, OnDeletePolicy.CLEAR))
    }

    operator fun get(type: XdEntityType<*>): XdHierarchyNode? = byName[type.entityType]?.let { XdHierarchyNode(it, linksOf(it.entityClass)) }

    operator fun get(entityType: String): XdHierarchyNode? = byName[entityType]?.let(::get)

    fun registerLink(declaringClass: Class<*>?, link: XdHierarchyNode.LinkProperty) {
        links.getOrPut(declaringClass ?: Any::class.java) { ConcurrentHashMap() }[link.dbPropertyName] = link
    }

    private fun linksOf(c: Class<*>): Map<String, XdHierarchyNode.LinkProperty> =
        generateSequence(c) { it.superclass }.toList().asReversed().fold(HashMap()) { acc, k -> acc.apply { links[k]?.let(::putAll) } }

    /** The delete policies of a link of the entity type (CLEAR both ways when nothing declared them). */
    fun linkPolicy(entityType: String, link: String) = linksOf(byName[entityType]?.entityClass ?: Any::class.java)[link] ?: defaultLink

    /** True when the type is the other one or one of its subtypes. */
    fun isSubtype(entityType: String, of: String): Boolean {
        if (entityType == of) return true
        val c = byName[entityType]?.entityClass ?: return false
        val o = byName[of]?.entityClass ?: return false
        return o.isAssignableFrom(c)
    }

    fun entityTypeOf(c: Class<*>): XdEntityType<*>? {
        Class.forName(c.name, true, c.classLoader)
        return generateSequence(c) { it.superclass }.firstNotNullOfOrNull { byClass[it] }
    }

    fun wrapOrNull(e: Entity): XdEntity? = byName[e.type]?.let { wrap(e) }

    /** Wraps the entity in the class of its type; an unregistered type is wrapped in the fallback class. */
    fun wrap(e: Entity, fallback: Class<*>? = null): XdEntity {
        val type = byName[e.type]
        if (type is XdNaturalWrapper) return type.naturalWrap(e)
        val c = type?.entityClass?.takeIf { fallback == null || fallback.isAssignableFrom(it) } ?: fallback
            ?: throw IllegalArgumentException("No entity class for type ${e.type}")
        return c.getConstructor(Entity::class.java).newInstance(e) as XdEntity
    }
}

