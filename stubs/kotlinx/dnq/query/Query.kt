// Stand-in for the entity store's typed queries (kotlinx.dnq.query): a query is re-read each time it is used, a filter runs its lambda on each entity.
package kotlinx.dnq.query

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.And
import jetbrains.exodus.query.Const
import jetbrains.exodus.query.NodeBase
import jetbrains.exodus.query.Or
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.XdToManyLink
import kotlin.reflect.KProperty1

interface XdQuery<out T : XdEntity> {
    val entityType: XdEntityType<T>
    /** The entities the query yields now. */
    fun entities(): List<Entity>
}

open class XdQueryImpl<out T : XdEntity>(private val type: XdEntityType<T>?, private val source: () -> Iterable<Entity>) : XdQuery<T> {
    override val entityType: XdEntityType<T> get() = type ?: throw IllegalStateException("The entity type of this query is unknown")
    override fun entities() = source().filter { !it.isRemoved }
}

/** The entities of a to-many link; changes also update the opposite link. */
class XdMutableQuery<T : XdEntity>(private val link: XdToManyLink<*, T>, private val source: Entity, private val name: String) :
    XdQueryImpl<T>(null, { source.getLinks(name) }) {
    override val entityType: XdEntityType<T> get() = link.entityType ?: super.entityType

    fun add(entity: T) = link.link(source, name, entity.entity)
    fun remove(entity: T) = link.unlink(source, name, entity.entity)
    fun clear() = entities().forEach { link.unlink(source, name, it) }
    fun removeAll(entities: Iterable<T>) = entities.forEach(::remove)
}

fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Iterable<T>) = entities.forEach(::add)
fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: Sequence<T>) = entities.forEach(::add)
fun <T : XdEntity> XdMutableQuery<T>.addAll(entities: XdQuery<T>) = entities.toList().forEach(::add)

@Suppress("UNCHECKED_CAST")
private fun <T : XdEntity> XdQuery<T>.wrap(e: Entity): T =
    XdModel.wrap(e, runCatching { entityType.entityClass }.getOrNull()) as T

private fun <T : XdEntity> XdQuery<T>.derived(select: (List<Entity>) -> Iterable<Entity>): XdQuery<T> =
    XdQueryImpl(runCatching { entityType }.getOrNull()) { select(entities()) }

// Reading a query
fun <T : XdEntity> XdQuery<T>.asSequence(): Sequence<T> = entities().asSequence().map { wrap(it) }
fun <T : XdEntity> XdQuery<T>.asIterable(): Iterable<T> = asSequence().asIterable()
fun <T : XdEntity> XdQuery<T>.toList(): List<T> = asSequence().toList()
fun <T : XdEntity> XdQuery<T>.toSet(): Set<T> = asSequence().toSet()
fun <T : XdEntity> XdQuery<T>.firstOrNull(): T? = entities().firstOrNull()?.let { wrap(it) }
fun <T : XdEntity> XdQuery<T>.first(): T = firstOrNull() ?: throw NoSuchElementException("The query is empty")
fun <T : XdEntity> XdQuery<T>.lastOrNull(): T? = entities().lastOrNull()?.let { wrap(it) }
fun <T : XdEntity> XdQuery<T>.firstOrNull(node: NodeBase): T? = query(node).firstOrNull()
fun <T : XdEntity> XdQuery<T>.first(node: NodeBase): T = query(node).first()
fun <T : XdEntity> XdQuery<T>.lastOrNull(node: NodeBase): T? = query(node).lastOrNull()
fun XdQuery<*>.size(): Int = entities().size
@get:JvmName("isEmptyProperty")
val XdQuery<*>.isEmpty: Boolean get() = entities().isEmpty()
fun XdQuery<*>.isEmpty(): Boolean = entities().isEmpty()
@get:JvmName("isNotEmptyProperty")
val XdQuery<*>.isNotEmpty: Boolean get() = entities().isNotEmpty()
fun XdQuery<*>.isNotEmpty(): Boolean = entities().isNotEmpty()
operator fun <T : XdEntity> XdQuery<T>.contains(entity: T?): Boolean = entity != null && entity.entity in entities()

// Narrowing and combining
fun <T : XdEntity> XdQuery<T>.query(node: NodeBase): XdQuery<T> = derived { all -> all.filter { node.matches(it) } }
fun <T : XdEntity> XdEntityType<T>.query(node: NodeBase): XdQuery<T> = all().query(node)
@JvmName("queryOfType") fun <T : XdEntity> query(entityType: XdEntityType<T>, node: NodeBase): XdQuery<T> = entityType.query(node)
fun <T : XdEntity> XdQuery<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> =
    derived { all -> all.filter { FilteringContext.clause(wrap(it)).matches(it) } }
fun <T : XdEntity> XdEntityType<T>.filter(clause: FilteringContext.(T) -> NodeBase): XdQuery<T> = all().filter(clause)
fun <T : XdEntity> XdQuery<T>.intersect(other: XdQuery<T>): XdQuery<T> = derived { all -> other.entities().toSet().let { o -> all.filter { it in o } } }
fun <T : XdEntity, S : T> XdQuery<T>.filterIsInstance(type: XdEntityType<S>): XdQuery<S> =
    XdQueryImpl(type) { entities().filter { XdModel.isSubtype(it.type, type.entityType) } }
fun <T : XdEntity, R : XdEntity> XdQuery<T>.mapDistinct(transform: (T) -> R?): XdQuery<R> =
    XdQueryImpl(null) { asSequence().mapNotNull(transform).map { it.entity }.distinct().toList() }
fun <T : XdEntity, R : XdEntity> XdQuery<T>.flatMapDistinct(transform: (T) -> XdQuery<R>): XdQuery<R> =
    XdQueryImpl(null) { asSequence().flatMap { transform(it).entities() }.distinct().toList() }

// Making queries
fun <T : XdEntity> Iterable<Entity>.asQuery(entityType: XdEntityType<T>): XdQuery<T> = XdQueryImpl(entityType) { this }
fun <T : XdEntity> XdEntityType<T>.emptyQuery(): XdQuery<T> = XdQueryImpl(this) { emptyList() }
@JvmName("emptyQueryOf")
fun <T : XdEntity> emptyQuery(entityType: XdEntityType<T>): XdQuery<T> = entityType.emptyQuery()
fun <T : XdEntity> XdEntityType<T>.queryOf(vararg entities: T?): XdQuery<T> = XdQueryImpl(this) { entities.mapNotNull { it?.entity } }

// Conditions on a property: the property is read through its getter on each entity
class PropertyNode<R : XdEntity, T>(private val property: KProperty1<R, T>, private val test: (T?) -> Boolean) : NodeBase() {
    @Suppress("UNCHECKED_CAST")
    override fun matches(entity: Entity): Boolean {
        // Unlike kotlinx.dnq, which tests the stored property value, this stub calls the getter: a
        // getter that throws IllegalStateException, such as an unset required link, counts as
        // null, and an entity of another class matches nothing.
        val value = try {
            property.get(XdModel.wrap(entity) as R)
        } catch (e: ClassCastException) {
            return false
        } catch (e: IllegalStateException) {
            null
        }
        return test(value)
    }
}

infix fun <R : XdEntity, T> KProperty1<R, T>.eq(value: T?): NodeBase = PropertyNode(this) { it == value }
infix fun <R : XdEntity, T> KProperty1<R, T>.ne(value: T?): NodeBase = PropertyNode(this) { it != value }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.lt(value: T): NodeBase = PropertyNode(this) { it != null && it < value }
infix fun <R : XdEntity, T : Comparable<T>> KProperty1<R, T?>.gt(value: T): NodeBase = PropertyNode(this) { it != null && it > value }
fun and(vararg nodes: NodeBase): NodeBase = nodes.reduce { a, b -> And(a, b) }
fun or(vararg nodes: NodeBase): NodeBase = nodes.reduce { a, b -> Or(a, b) }

/** The receiver of a filter lambda: its conditions compare the values the lambda read. */
object FilteringContext {
    infix fun <T> T?.eq(value: T?): NodeBase = Const(this == value)
    infix fun <T> T?.ne(value: T?): NodeBase = Const(this != value)
    @JvmName("eqValues")
    fun <T> eq(left: T?, right: T?): NodeBase = Const(left == right)
    infix fun <T : Comparable<T>> T?.lt(value: T): NodeBase = Const(this != null && this < value)
    infix fun <T : Comparable<T>> T?.gt(value: T): NodeBase = Const(this != null && this > value)
    infix fun <T> T?.isIn(values: Iterable<T>): NodeBase = Const(this in values)
    infix fun <T : XdEntity> T?.isIn(values: XdQuery<T>): NodeBase = Const(this != null && this.entity in values.entities())
}
