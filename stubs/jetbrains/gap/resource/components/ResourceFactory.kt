// Stand-in for the host's REST sub-resource factories (jetbrains.gap.resource.components).
package jetbrains.gap.resource.components

import jetbrains.gap.resource.metadata.MetaData
import kotlin.reflect.KMutableProperty1

/** Gives the resource that serves a collection property of an entity (its list, create and update). */
interface ResourceFactory<P, V> {
    fun getSubResourceForEntity(parent: P, property: KMutableProperty1<P, V>, meta: MetaData<P, V>): Any
}
