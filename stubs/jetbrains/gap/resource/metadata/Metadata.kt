// Stand-in for the host's REST property metadata and delegates (jetbrains.gap.resource.metadata).
package jetbrains.gap.resource.metadata

import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.SecurityFilter
import jetbrains.gap.resource.defaultSecurityFilter
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** What the REST layer knows of a property of an entity. */
interface MetaData<T, V> {
    val name: String
    val securityFilter: SecurityFilter
}

/** The metadata of one delegated property of one entity; reads the property's value for rendering. */
class PropertyMetaData<T, V>(val property: KProperty<*>, override val securityFilter: SecurityFilter) : MetaData<T, V> {
    override val name: String get() = property.name
    internal var reader: (Any) -> Any? = { null }

    fun read(entity: Any): Any? = reader(entity)
}

/** The behaviour of a property on a live entity; read-only unless setValue is overridden. */
abstract class PropertyDelegate<T, V> : ReadWriteProperty<T, V> {
    abstract override fun getValue(thisRef: T, property: KProperty<*>): V

    override fun setValue(thisRef: T, property: KProperty<*>, value: V): Unit =
        throw UnsupportedOperationException("Property ${property.name} is read-only")

    /** The delegate to serve the property described by meta. */
    open fun cloneWith(meta: PropertyMetaData<T, V>): PropertyDelegate<T, V> = this
}

/** Base of REST entities that are made of delegated properties. */
abstract class DelegateProvider<T> : Entity<T>()

/** Binds a delegate to each property it is declared for, with the property's metadata. */
class DelegateBuilder<T, V>(private val factory: () -> PropertyDelegate<T, V>) {
    private var securityFilter: SecurityFilter = defaultSecurityFilter

    /** The filter that decides which of the property's values are shown. */
    fun filter(filter: SecurityFilter): DelegateBuilder<T, V> = also { securityFilter = filter }

    @Suppress("UNCHECKED_CAST")
    operator fun provideDelegate(thisRef: T, property: KProperty<*>): ReadWriteProperty<T, V> {
        val meta = PropertyMetaData<T, V>(property, securityFilter)
        val bound = BoundProperty(factory().cloneWith(meta))
        meta.reader = { bound.getValue(it as T, property) }
        (thisRef as? Entity<*>)?.delegatedProperties?.put(property.name, meta)
        return bound
    }
}

/** On a posted entity a property holds the posted value; on a live one its delegate serves it. */
private class BoundProperty<T, V>(private val delegate: PropertyDelegate<T, V>) : ReadWriteProperty<T, V> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: T, property: KProperty<*>): V {
        val entity = thisRef as? Entity<*>
        return if (entity != null && entity.posted) entity.localValues[property.name] as V else delegate.getValue(thisRef, property)
    }

    override fun setValue(thisRef: T, property: KProperty<*>, value: V) {
        val entity = thisRef as? Entity<*>
        if (entity != null && entity.posted) entity.localValues[property.name] = value else delegate.setValue(thisRef, property, value)
    }
}

/** A property served by the given delegate. */
fun <T, V> delegate(factory: () -> PropertyDelegate<T, V>): DelegateBuilder<T, V> = DelegateBuilder(factory)

/** A read-only property computed from the entity. */
fun <T, V> T.readOnlyDelegate(getter: T.() -> V): DelegateBuilder<T, V> = DelegateBuilder {
    object : PropertyDelegate<T, V>() {
        override fun getValue(thisRef: T, property: KProperty<*>): V = thisRef.getter()
    }
}

/** A property kept in the wrapped store entity under its name, or in the entity itself when it wraps none. */
private class ValueDelegate<T : Entity<*>, V>(private val read: (Any?) -> V) : PropertyDelegate<T, V>() {
    override fun getValue(thisRef: T, property: KProperty<*>): V =
        read(thisRef.storeEntity?.getProperty(property.name) ?: thisRef.localValues[property.name])

    override fun setValue(thisRef: T, property: KProperty<*>, value: V) {
        val stored = thisRef.storeEntity
        when {
            stored == null -> thisRef.localValues[property.name] = value
            value == null -> stored.deleteProperty(property.name)
            else -> stored.setProperty(property.name, value as Comparable<*>)
        }
    }
}

fun <T : Entity<*>> T.string(): DelegateBuilder<T, String?> = delegate { ValueDelegate<T, String?> { it as String? } }

fun <T : Entity<*>> T.string_required(): DelegateBuilder<T, String> =
    delegate { ValueDelegate<T, String> { it as String? ?: throw IllegalStateException("A required string is not set") } }

fun <T : Entity<*>> T.boolean(): DelegateBuilder<T, Boolean> = delegate { ValueDelegate<T, Boolean> { it as Boolean? ?: false } }
