// Stand-in for the entity store's query tree (jetbrains.exodus.query): each node tests one entity, only the nodes this module calls.
package jetbrains.exodus.query

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdModel

abstract class NodeBase {
    abstract fun matches(entity: Entity): Boolean
    infix fun and(other: NodeBase): NodeBase = And(this, other)
    infix fun or(other: NodeBase): NodeBase = Or(this, other)
}

class And(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) && right.matches(entity)
}

class Or(private val left: NodeBase, private val right: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = left.matches(entity) || right.matches(entity)
}

/** A node whose answer is already known, as a filter lambda gives. */
class Const(private val value: Boolean) : NodeBase() {
    override fun matches(entity: Entity) = value
}

class PropertyEqual(private val name: String, private val value: Comparable<*>?) : NodeBase() {
    override fun matches(entity: Entity) = entity.getProperty(name) == value
}

class UnaryNot(private val node: NodeBase) : NodeBase() {
    override fun matches(entity: Entity) = !node.matches(entity)
}

class LinkNotNull(private val name: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLink(name) != null
}

/** Entities having at least one entity in the link that matches the decorated node. */
class LinksEqualDecorator(private val linkName: String, private val decorated: NodeBase, private val decoratedEntityType: String) : NodeBase() {
    override fun matches(entity: Entity) = entity.getLinks(linkName).any { XdModel.isSubtype(it.type, decoratedEntityType) && decorated.matches(it) }
}

/** Entities contained in the given iterable. */
class IterableDecorator(iterable: Iterable<Entity>) : NodeBase() {
    private val entities = iterable.toSet()
    override fun matches(entity: Entity) = entity in entities
}
