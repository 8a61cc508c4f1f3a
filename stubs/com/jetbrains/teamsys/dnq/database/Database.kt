// Stand-in for the entity store's legacy persistent classes (com.jetbrains.teamsys.dnq.database): only the members this module calls.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.MemoryStore

/** Base of the legacy classes: one instance per entity type does the work on raw entities. */
abstract class BasePersistentClassImpl {
    protected open fun _constructor(_entityType_: String): Entity = MemoryStore.newEntity(_entityType_)

    open fun getDisplayName(entity: Entity): String = entity.toIdString()

    /** Registers the class for its entity type; the host calls it on each class at start. */
    open fun run() {}
}

object EntityOperations {
    @JvmStatic
    fun equals(left: Entity?, right: Any?): Boolean = left == right

    @JvmStatic
    fun remove(entity: Entity?) {
        entity?.delete()
    }
}
