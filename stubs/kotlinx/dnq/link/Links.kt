// Stand-in for the entity store's link delegates (kotlinx.dnq.link): links are named ordered sets of the raw entity, kept in step with their opposite link.
package kotlinx.dnq.link

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdHierarchyNode
import kotlinx.dnq.XdModel
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.properties.ReadOnlyProperty
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty
import kotlin.reflect.KProperty1

/**
 * onDelete: what deleting the entity does to the linked entities; onTargetDelete: what deleting a
 * linked entity does to this one. FAIL refuses the target's deletion; as onDelete it does nothing.
 */
enum class OnDeletePolicy { FAIL, CLEAR, CASCADE }

/** What a link delegate knows: its target type (or the opposite property that names it), its opposite link and its policies. */
abstract class XdLink<R : XdEntity, T : XdEntity>(
    private val targetType: XdEntityType<T>?,
    private val oppositeField: KProperty1<*, *>?,
    private val dbPropertyName: String?,
    private val dbOppositePropertyName: String?,
    private val oppositeMulti: Boolean,
    val onDelete: OnDeletePolicy,
    val onTargetDelete: OnDeletePolicy
) {
    @Suppress("UNCHECKED_CAST")
    val entityType: XdEntityType<T>? by lazy {
        targetType ?: ((oppositeField as? CallableReference)?.owner as? ClassBasedDeclarationContainer)?.jClass
            ?.let { XdModel.entityTypeOf(it) } as XdEntityType<T>?
    }
    private val opposite get() = dbOppositePropertyName ?: oppositeField?.name

    fun name(property: KProperty<*>) = dbPropertyName ?: property.name

    /** Records the link's policies for the class that declares it (any class for an extension property). */
    fun register(thisRef: Any?, property: KProperty<*>) =
        XdModel.registerLink(thisRef?.javaClass, XdHierarchyNode.LinkProperty(name(property), onDelete, onTargetDelete))

    @Suppress("UNCHECKED_CAST")
    fun wrap(e: Entity): T = XdModel.wrap(e, entityType?.entityClass) as T

    /** Adds target to the source's link and the source to the target's opposite link. */
    fun link(source: Entity, name: String, target: Entity) {
        source.addLink(name, target)
        val opposite = opposite ?: return
        if (oppositeMulti) {
            target.addLink(opposite, source)
        } else {
            target.getLink(opposite)?.takeIf { it != source && !it.isRemoved }?.deleteLink(name, target)
            target.setLink(opposite, source)
        }
    }

    fun unlink(source: Entity, name: String, target: Entity) {
        source.deleteLink(name, target)
        opposite?.let { if (!target.isRemoved) target.deleteLink(it, source) }
    }
}

/** A link to one entity; V is nullable for the 0..1 links. */
open class XdToOneLink<R : XdEntity, V : XdEntity?>(
    entityType: XdEntityType<*>?, oppositeField: KProperty1<*, *>?, dbPropertyName: String?, dbOppositePropertyName: String?,
    oppositeMulti: Boolean, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, private val required: Boolean
) : XdLink<R, XdEntity>(entityType, oppositeField, dbPropertyName, dbOppositePropertyName, oppositeMulti, onDelete, onTargetDelete),
    ReadWriteProperty<R, V> {

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: R, property: KProperty<*>): V {
        val target = thisRef.entity.getLink(name(property))
        if (target == null && required) throw IllegalStateException("Required link ${property.name} of $thisRef is not set")
        return target?.let { wrap(it) } as V
    }

    override fun setValue(thisRef: R, property: KProperty<*>, value: V) {
        val name = name(property)
        val old = thisRef.entity.getLink(name)
        if (old == value?.entity) return
        old?.let { unlink(thisRef.entity, name, it) }
        value?.let { link(thisRef.entity, name, it.entity) }
    }
}

/** A link to many entities, read as a mutable query. */
open class XdToManyLink<R : XdEntity, T : XdEntity>(
    entityType: XdEntityType<T>?, oppositeField: KProperty1<*, *>?, dbPropertyName: String?, dbOppositePropertyName: String?,
    oppositeMulti: Boolean, onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdLink<R, T>(entityType, oppositeField, dbPropertyName, dbOppositePropertyName, oppositeMulti, onDelete, onTargetDelete),
    ReadOnlyProperty<R, XdMutableQuery<T>> {

    override fun getValue(thisRef: R, property: KProperty<*>): XdMutableQuery<T> = XdMutableQuery(this, thisRef.entity, name(property))
}

class XdManyToOneRequiredLink<R : XdEntity, T : XdEntity>(
    entityType: XdEntityType<T>, oppositeField: KProperty1<T, XdMutableQuery<R>>, dbPropertyName: String?, dbOppositePropertyName: String?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy
) : XdToOneLink<R, T>(entityType, oppositeField, dbPropertyName, dbOppositePropertyName, true, onDelete, onTargetDelete, true)

/**
 * In this stub required is ignored and an empty link is accepted. The library rejects a flush that
 * leaves a required one-to-many link empty.
 */
class XdOneToManyLink<R : XdEntity, T : XdEntity>(
    entityType: XdEntityType<T>, oppositeField: KProperty1<T, R?>, dbPropertyName: String?, dbOppositePropertyName: String?,
    onDelete: OnDeletePolicy, onTargetDelete: OnDeletePolicy, required: Boolean
) : XdToManyLink<R, T>(entityType, oppositeField, dbPropertyName, dbOppositePropertyName, false, onDelete, onTargetDelete)

/**
 * In this stub both policies default to CLEAR, here and in xdLink1_opposite_single. The library
 * defaults them to FAIL.
 */
fun <R : XdEntity, T : XdEntity> xdLink0_1_opposite_single(
    oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdPropertyCachedProvider { XdToOneLink<R, T?>(null, oppositeLink, dbPropertyName, null, false, onDelete, onTargetDelete, false) }

fun <R : XdEntity, T : XdEntity> xdLink1_opposite_single(
    oppositeLink: KProperty1<T, R?>, dbPropertyName: String? = null,
    onDelete: OnDeletePolicy = OnDeletePolicy.CLEAR, onTargetDelete: OnDeletePolicy = OnDeletePolicy.CLEAR
) = XdPropertyCachedProvider { XdToOneLink<R, T>(null, oppositeLink, dbPropertyName, null, false, onDelete, onTargetDelete, true) }
