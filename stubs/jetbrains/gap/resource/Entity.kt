// Stand-in for the host's REST framework entities (jetbrains.gap.resource): delegated properties, posted values, security filters, rendering.
package jetbrains.gap.resource

import jetbrains.gap.resource.metadata.PropertyMetaData
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.KProperty

/**
 * A REST entity. Its properties are delegates (jetbrains.gap.resource.metadata) that read and write
 * the wrapped store entity, compute values, or, on a posted entity, hold what the client sent.
 */
abstract class Entity<T> {
    /** The store entity this REST entity wraps, if any (set by XodusDatabase.wrap). */
    var storeEntity: jetbrains.exodus.entitystore.Entity? = null

    /** True for an entity made from a request body: its properties hold only the posted values. */
    var posted: Boolean = false

    /** Posted values, and the values of plain properties of an entity that wraps nothing. */
    val localValues: MutableMap<String, Any?> = HashMap()

    /** The delegated properties, by name, in declaration order (filled as the delegates are bound). */
    val delegatedProperties: MutableMap<String, PropertyMetaData<*, *>> = LinkedHashMap()

    /** True when the request body gave the property. */
    fun provides(property: KProperty<*>): Boolean = property.name in localValues

    /** Copies the given properties of a posted entity into this one. */
    open fun updateFrom(that: Entity<*>) {}
}

/** An entity that decides itself whether the current user may see it. */
interface Secured {
    fun isAccessible(): Boolean
}

/** Marks a REST class that is a second view of a store type: the primary class serializes that type. */
@Target(AnnotationTarget.CLASS)
annotation class SecondarySerializer

/** Decides whether a value (an entity, or an element of a collection) may be shown. */
fun interface SecurityFilter {
    fun isAccessible(value: Any?): Boolean
}

/** Shows what is not Secured, and a Secured value when it says it is accessible. */
val defaultSecurityFilter: SecurityFilter = SecurityFilter { (it as? Secured)?.isAccessible() ?: true }

/** Copies the property from the posted entity when the request gave it. */
@Suppress("UNCHECKED_CAST")
fun <T : Entity<*>, V> T.apply(that: Entity<*>, property: KMutableProperty1<T, V>) {
    if (that.provides(property)) property.set(this, property.get(that as T))
}

/** An entity of the class as the REST layer reads it from a request body: the given values, posted. */
fun <T : Entity<*>> postedEntity(clazz: Class<T>, values: Map<String, Any?>): T =
    clazz.getDeclaredConstructor().newInstance().also {
        it.posted = true
        it.localValues.putAll(values)
    }

/**
 * The entity as the REST layer writes it: its id and delegated properties, values filtered by each
 * property's security filter and never a Secured value that is not accessible; nested entities to
 * the given depth, deeper ones by id only.
 */
fun Entity<*>.toMap(depth: Int = 2): Map<String, Any?> = GapContext.inRequest {
    val result = LinkedHashMap<String, Any?>()
    javaClass.methods.find { it.name == "getId" && it.parameterCount == 0 }?.let { result["id"] = it.invoke(this) }
    if (depth > 0) delegatedProperties.values.forEach { meta ->
        val value = meta.read(this)
        val shown = { v: Any? -> meta.securityFilter.isAccessible(v) && defaultSecurityFilter.isAccessible(v) }
        result[meta.name] = when (value) {
            is Collection<*> -> value.filter(shown).map { render(it, depth - 1) }
            else -> if (shown(value)) render(value, depth - 1) else null
        }
    }
    result
}

private fun render(value: Any?, depth: Int): Any? = when (value) {
    is Entity<*> -> value.toMap(depth)
    is Enum<*> -> value.name
    else -> value
}
