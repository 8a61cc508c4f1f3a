// Stand-in for the entity store's legacy association helpers (com.jetbrains.teamsys.dnq.association): raw entity reads and writes, only the members this module calls.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.entitystore.EntityIterable
import jetbrains.exodus.entitystore.EntityIterableImpl
import java.security.MessageDigest

object PrimitiveAssociationSemantics {
    /** The stored value (as text when text is asked for), or the default when none is stored. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T> get(entity: Entity?, name: String, type: Class<T>, default: T?): T? {
        val value = entity?.getProperty(name) ?: return default
        return (if (type == String::class.java && value !is String) value.toString() else value) as T
    }

    /** Stores the value; null deletes the property. */
    @JvmStatic
    fun set(entity: Entity, name: String, value: Comparable<*>?): Any? {
        if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value)
        return value
    }

    @JvmStatic
    fun set(entity: Entity, name: String, value: Comparable<*>?, type: Class<*>): Any? = set(entity, name, value)

    /** Stores the SHA-256 hex digest of the value. */
    @JvmStatic
    fun setHashed(entity: Entity, name: String, value: String) {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        entity.setProperty(name, digest.joinToString("") { "%02x".format(it) })
    }
}

object AssociationSemantics {
    @JvmStatic
    fun getToOne(entity: Entity?, name: String): Entity? = entity?.getLink(name)

    @JvmStatic
    fun getToMany(entity: Entity?, name: String): EntityIterable = entity?.getLinks(name) ?: EntityIterableImpl { emptyList() }
}

object DirectedAssociationSemantics {
    @JvmStatic
    fun setToOne(entity: Entity, name: String, target: Entity?) {
        entity.setLink(name, target)
    }
}

/** Parent-child links: the children belong to the parent. */
object AggregationAssociationSemantics {
    @JvmStatic
    fun createOneToMany(parent: Entity, parentToChild: String, childToParent: String, child: Entity) {
        parent.addLink(parentToChild, child)
        child.setLink(childToParent, parent)
    }

    /** Deletes the children. */
    @JvmStatic
    fun clearOneToMany(parent: Entity, parentToChild: String) {
        parent.getLinks(parentToChild).forEach { it.delete() }
    }
}
