// Stand-in for the entity store's legacy queries and enum constants (jetbrains.teamsys.dnq.runtime.queries): only the members this module calls.
package jetbrains.teamsys.dnq.runtime.queries

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableImpl
import jetbrains.exodus.entitystore.MemoryStore
import jetbrains.exodus.query.NodeBase
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdModel

object QueryOperations {
    @JvmStatic
    fun queryGetAll(entityType: String): EntityIterable = EntityIterableImpl { MemoryStore.all(entityType) }

    /** The entities of the source (all of the type when null) of the type that match the node. */
    @JvmStatic
    fun query(source: Iterable<Entity>?, entityType: String, node: NodeBase): EntityIterable = EntityIterableImpl {
        (source ?: MemoryStore.all(entityType)).filter { !it.isRemoved && XdModel.isSubtype(it.type, entityType) && node.matches(it) }
    }

    @JvmStatic
    fun getFirst(iterable: Iterable<Entity>?): Entity? = iterable?.firstOrNull()

    @JvmStatic
    fun singleton(entity: Entity?): EntityIterable = EntityIterableImpl { listOfNotNull(entity) }
}

/** A constant of a legacy enum type: the entity of that type stored with its name. */
abstract class EnumConst(val name: String, val entityType: String, val container: Container) {
    interface Container {
        fun getAll(): Array<EnumConst>
        fun getReferencedEnums(): Array<Container>
        fun initStaticVariables()
    }

    /** Initialises the entity when it is created. */
    abstract fun update(it: Entity)

    fun get(): Entity = synchronized(MemoryStore.lock) {
        MemoryStore.all(entityType).firstOrNull { it.getProperty(XdEnumEntity.ENUM_CONST_NAME) == name }
            ?: MemoryStore.newEntity(entityType).also {
                it.setProperty(XdEnumEntity.ENUM_CONST_NAME, name)
                update(it)
            }
    }
}
