// Stand-in for the entity store's model helpers (kotlinx.dnq.util): only the members this module calls.
package kotlinx.dnq.util

import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdModel
import kotlinx.dnq.link.XdLink
import kotlin.reflect.KClass
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/** Creates the delegate once, when the property is declared, and registers a link's policies. */
class XdPropertyCachedProvider<D>(private val create: () -> D) {
    @Volatile
    private var delegate: D? = null

    operator fun provideDelegate(thisRef: Any?, property: KProperty<*>): D =
        (delegate ?: create().also { delegate = it }).also { (it as? XdLink<*, *>)?.register(thisRef, property) }
}

/** The entity type held by the class's companion (or by its nearest superclass's). */
@Suppress("UNCHECKED_CAST")
val <T : XdEntity> KClass<out T>.entityType: XdEntityType<T>
    get() = XdModel.entityTypeOf(java) as XdEntityType<T>? ?: throw IllegalArgumentException("$this has no entity type")

/**
 * Ignores a custom dbPropertyName, which the library returns instead.
 */
fun <R : XdEntity> XdEntityType<R>.getDBName(property: KProperty1<R, *>): String = property.name
