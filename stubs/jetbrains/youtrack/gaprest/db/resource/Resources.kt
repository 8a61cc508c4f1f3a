// Stand-in for the host's REST collection resources over the entity store (jetbrains.youtrack.gaprest.db.resource): list, get, create, update, delete.
package jetbrains.youtrack.gaprest.db.resource

import javax.ws.rs.ForbiddenException
import javax.ws.rs.NotFoundException
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.GapContext
import jetbrains.gap.resource.SecurityFilter
import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.GapStoreProvider
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.util.toKt
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlin.reflect.KMutableProperty1

/** One request: a transaction, with the request's context. */
internal fun <T> request(block: () -> T): T = GapContext.inRequest { transactional(block) }

/**
 * The collection of all entities of a store type, as the REST layer serves it at the resource's
 * path: list, get by id, create from a posted entity, update from a posted entity, delete.
 */
open class XodusRootEntitySequenceResource(
    val provider: GapStoreProvider,
    val entityType: XdEntityType<*>,
    val securityFilter: SecurityFilter
) {
    /** The name of the store type. */
    val type: String get() = entityType.entityType

    /** Throws when the current user may not read the collection. */
    open fun assertAccess() {}

    /** Throws when the current user may not change the collection. */
    open fun assertUpdateAccess() {
        assertAccess()
    }

    @Suppress("UNCHECKED_CAST")
    open fun getAll(): Sequence<DatabaseEntity> = (entityType as XdEntityType<XdEntity>).all().asSequence().map { it.toKt() }

    open fun doDelete(entity: DatabaseEntity) {
        entity.xdEntity.delete()
    }

    /** GET: the entities the current user may see. */
    fun list(): List<DatabaseEntity> = request {
        assertAccess()
        getAll().filter { securityFilter.isAccessible(it) && it.isAllowed(Operation.READ) }.toList()
    }

    /** GET {id}. */
    fun get(id: String): DatabaseEntity = request {
        assertAccess()
        find(id, Operation.READ)
    }

    /** POST: a new stored entity, filled from the posted one. */
    open fun create(posted: DatabaseEntity): DatabaseEntity = request {
        assertUpdateAccess()
        @Suppress("UNCHECKED_CAST")
        val created = (entityType as XdNaturalEntityType<XdEntity>).new()
        XodusDatabase.wrap(posted.javaClass, created.entity).also { it.updateFrom(posted) }
    }

    /** POST {id}: the stored entity, updated from the posted one. */
    fun update(id: String, posted: DatabaseEntity): DatabaseEntity = request {
        assertUpdateAccess()
        find(id, Operation.UPDATE).also { it.updateFrom(posted) }
    }

    /** DELETE {id}. */
    fun delete(id: String) = request {
        assertUpdateAccess()
        doDelete(find(id, Operation.DELETE))
    }

    private fun find(id: String, operation: Operation): DatabaseEntity {
        val found = getAll().find { it.id == id } ?: throw NotFoundException("No ${type} with id $id")
        if (!securityFilter.isAccessible(found) || !found.isAllowed(operation)) throw ForbiddenException()
        return found
    }
}

/** Whether the security beans of the entity's type let the logged-in user do the operation. */
@Suppress("UNCHECKED_CAST")
private fun DatabaseEntity.isAllowed(operation: Operation): Boolean {
    val xdEntity = xdEntity
    val user = loggedInUserOrNull
    return ServiceLocator.getBeans(PerTypeEntitySecurity::class.java)
        .filter { it.xdEntityType.entityType == xdEntity.entity.type }
        .all { user != null && (it as PerTypeEntitySecurity<XdEntity>).isAccessible(xdEntity, operation, user) }
}

/**
 * A collection property of an entity served as a resource: list, and create (which applies the
 * posted entity to the parent).
 */
open class XodusChildEntitySequenceResource<P, E : Entity<*>>(
    val parent: P,
    val property: KMutableProperty1<P, Collection<E>>,
    val meta: MetaData<P, Collection<E>>,
    val entityClass: Class<E>
) {
    /** Adds the posted entity to the parent's collection and returns it. */
    open fun doApply(entity: E): E {
        property.set(parent, property.get(parent) + entity)
        return entity
    }

    /** GET: the elements the current user may see. */
    fun list(): List<E> = request { property.get(parent).filter { meta.securityFilter.isAccessible(it) } }

    /** POST: the posted element applied to the parent. */
    fun create(posted: E): E = request { doApply(posted) }
}
