// Stand-in for the host's bundle elements and bundles: named values of enum, state, version, build and owned fields.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** An element of a bundle. */
abstract class XdField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdField>()

    var name by xdRequiredStringProp()
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var ordinal by xdIntProp()

    /** The bundle that holds the element. */
    val bundle: XdBundle? get() = entity.getLink(XdBundle.PARENT)?.let { XdBundle.wrap(it) }

    override fun toString() = name
}

/** An element whose name the host may show translated. */
abstract class XdLocalizableField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdLocalizableField>()

    var localizedName by xdStringProp()
}

class XdEnumField(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdNaturalEntityType<XdEnumField>()
}

class XdState(entity: Entity) : XdLocalizableField(entity) {
    companion object : XdNaturalEntityType<XdState>()

    var isResolved by xdBooleanProp()
}

class XdProjectVersion(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdProjectVersion>()

    var releaseDate by xdNullableLongProp()
    var startDate by xdNullableLongProp()
    var released by xdBooleanProp()
}

class XdBuild(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdBuild>()

    var assembleDate by xdNullableLongProp()
}

class XdOwnedField(entity: Entity) : XdField(entity) {
    companion object : XdNaturalEntityType<XdOwnedField>()

    var owner: XdUser? by xdLink0_1(XdUser)
}

/** A named set of values that a project field takes its values from. */
abstract class XdBundle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdBundle>() {
        internal const val CHILDREN = "children"
        internal const val PARENT = "bundle"
    }

    var name by xdStringProp()

    /** The value of that name, or null. */
    abstract fun findElement(name: String): XdEntity?
}

/** A bundle of elements of type T, kept in the order they were added. */
abstract class XdFieldBundle<T : XdField>(entity: Entity) : XdBundle(entity) {
    protected abstract val elementType: XdNaturalEntityType<T>

    val children: XdQuery<T> get() = entity.getLinks(CHILDREN).asQuery(elementType)

    override fun findElement(name: String): T? = children.asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

    /** Adds a new element of that name at the end of the bundle. */
    fun createElement(name: String): T = elementType.new {
        this.name = name
        this.ordinal = children.asSequence().count()
    }.also { element ->
        entity.addLink(CHILDREN, element.entity)
        element.entity.setLink(PARENT, entity)
    }

    fun removeElement(element: T) {
        entity.deleteLink(CHILDREN, element.entity)
        element.delete()
    }

    override fun delete() {
        children.asSequence().toList().forEach { it.delete() }
        super.delete()
    }
}

class XdEnumFieldsBundle(entity: Entity) : XdFieldBundle<XdEnumField>(entity) {
    companion object : XdNaturalEntityType<XdEnumFieldsBundle>()

    override val elementType get() = XdEnumField
}

class XdStatesBundle(entity: Entity) : XdFieldBundle<XdState>(entity) {
    companion object : XdNaturalEntityType<XdStatesBundle>()

    override val elementType get() = XdState
}

class XdProjectVersionsBundle(entity: Entity) : XdFieldBundle<XdProjectVersion>(entity) {
    companion object : XdNaturalEntityType<XdProjectVersionsBundle>()

    override val elementType get() = XdProjectVersion
}

class XdBuildsBundle(entity: Entity) : XdFieldBundle<XdBuild>(entity) {
    companion object : XdNaturalEntityType<XdBuildsBundle>()

    override val elementType get() = XdBuild
}

class XdOwnedFieldBundle(entity: Entity) : XdFieldBundle<XdOwnedField>(entity) {
    companion object : XdNaturalEntityType<XdOwnedFieldBundle>()

    override val elementType get() = XdOwnedField
}
