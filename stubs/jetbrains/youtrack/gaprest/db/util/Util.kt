// Stand-in for the host's REST entity helpers (jetbrains.youtrack.gaprest.db.util): store-to-REST conversion, secured lookup, links from posted entities.
package jetbrains.youtrack.gaprest.db.util

import javax.ws.rs.BadRequestException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence
import kotlin.reflect.KMutableProperty1

/** The REST entity that serves the store entity. */
fun XdEntity.toKt(): DatabaseEntity = XodusDatabase.wrap(XodusDatabase.restClassOf(javaClass), entity)

/**
 * The stored entity that this entity (live, or posted with an id) stands for, when it exists and
 * the current user may see it; else null.
 */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity> T.findSecured(): T? {
    val found = if (storeEntity != null) this else {
        val id = id ?: return null
        (XodusDatabase.xdTypeOf(javaClass) as XdEntityType<XdEntity>).all().asSequence().firstOrNull { it.xdId == id }
            ?.let { XodusDatabase.wrap(javaClass, it.entity) } ?: return null
    }
    return found.takeIf { defaultSecurityFilter.isAccessible(it) }
}

/** Sets the link to the stored entity that the posted entity gives, when it gives the property. */
@Suppress("UNCHECKED_CAST")
fun <T : DatabaseEntity, V : DatabaseEntity> T.applyLink(that: Entity<*>, property: KMutableProperty1<T, V?>) {
    if (!that.provides(property)) return
    val value = property.get(that as T)
    property.set(this, value?.let { it.findSecured() ?: throw BadRequestException("Can not find ${property.name} ${it.id}") })
}
