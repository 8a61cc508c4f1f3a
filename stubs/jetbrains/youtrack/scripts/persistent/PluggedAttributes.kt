// Stand-in for the host's plugged attributes: a plugin's settings declared for an entity type and stored in a data container of the entity.
package jetbrains.youtrack.scripts.persistent

import java.text.MessageFormat
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

/** The part of the application a setting belongs to. */
enum class XdAttributeScope {
    IMPORT
}

/** How a setting's value is stored: the kind of attribute entity that holds it. */
abstract class XdPluggedAttributeType<V, A : XdPluggedAttribute<*>>(val name: String) {
    abstract fun newAttribute(): A

    /** Turns a value given as text (a REST request) into a value of this type. */
    abstract fun fromText(text: String?): V?

    companion object {
        @Suppress("UNCHECKED_CAST")
        val STRING: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
            get() = XdPluggedAttributeStringType.get() as XdPluggedAttributeType<*, XdPluggedAttribute<*>>

        @Suppress("UNCHECKED_CAST")
        val SECRET: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
            get() = XdPluggedAttributeSecretType.get() as XdPluggedAttributeType<*, XdPluggedAttribute<*>>

        fun byName(name: String): XdPluggedAttributeType<*, XdPluggedAttribute<*>> =
            listOf(STRING, SECRET).firstOrNull { it.name == name } ?: throw IllegalArgumentException("Unknown attribute type $name")
    }
}

class XdPluggedAttributeStringType private constructor() : XdPluggedAttributeType<String, XdPluggedStringAttribute>("string") {
    override fun newAttribute() = XdPluggedStringAttribute.new()
    override fun fromText(text: String?) = text

    companion object {
        private val instance = XdPluggedAttributeStringType()
        fun get(): XdPluggedAttributeType<String, XdPluggedStringAttribute> = instance
    }
}

class XdPluggedAttributeSecretType private constructor() : XdPluggedAttributeType<SecretAttributeValue, XdPluggedSecretAttribute>("secret") {
    override fun newAttribute() = XdPluggedSecretAttribute.new()
    override fun fromText(text: String?) = text?.let { SecretAttributeValue(it) }

    companion object {
        private val instance = XdPluggedAttributeSecretType()
        fun get(): XdPluggedAttributeType<SecretAttributeValue, XdPluggedSecretAttribute> = instance
    }
}

/** One stored setting value. */
abstract class XdPluggedAttribute<V>(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluggedAttribute<*>>()

    /** A value goes with its declaration. */
    var declaration: XdPluggedAttributeDeclaration by xdLink1(XdPluggedAttributeDeclaration, onTargetDelete = OnDeletePolicy.CASCADE)

    abstract var value: V?

    /** Stores a value of any kind, as this attribute's type takes it. */
    abstract fun assign(newValue: Any?)
}

class XdPluggedStringAttribute(entity: Entity) : XdPluggedAttribute<String>(entity) {
    companion object : XdNaturalEntityType<XdPluggedStringAttribute>()

    override var value by xdBlobStringProp()

    override fun assign(newValue: Any?) {
        value = (newValue as? SecretAttributeValue)?.value ?: newValue?.toString()
    }
}

class XdPluggedSecretAttribute(entity: Entity) : XdPluggedAttribute<SecretAttributeValue>(entity) {
    companion object : XdNaturalEntityType<XdPluggedSecretAttribute>()

    private var secret by xdStringProp()

    override var value: SecretAttributeValue?
        get() = secret?.let { SecretAttributeValue(it) }
        set(v) {
            secret = v?.value
        }

    override fun assign(newValue: Any?) {
        value = newValue as? SecretAttributeValue ?: newValue?.let { SecretAttributeValue(it.toString()) }
    }
}

/** A setting of a plugin, declared for the entities of one type (extendedEntityType). */
class XdPluggedAttributeDeclaration(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluggedAttributeDeclaration>() {
        fun findOrNew(
            plugin: XdPlugin,
            extendedEntityType: String,
            name: String,
            type: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
        ): XdPluggedAttributeDeclaration =
            query(XdPluggedAttributeDeclaration::plugin eq plugin).asSequence()
                .firstOrNull { it.name == name && it.extendedEntityType == extendedEntityType }
                ?: new {
                    this.plugin = plugin
                    this.extendedEntityType = extendedEntityType
                    this.name = name
                    this.attributeType = type
                }

        /** The declaration for the configuration's own type, else the nearest ancestor's. */
        fun firstOrNullForConfiguration(configuration: XdAbstractPluginConfiguration, name: String): XdPluggedAttributeDeclaration? {
            val declarations = query(XdPluggedAttributeDeclaration::plugin eq configuration.plugin).asSequence()
                .filter { it.name == name }.toList()
            return configuration.lineage.firstNotNullOfOrNull { owner ->
                declarations.firstOrNull { it.extendedEntityType == owner.entityTypeName }
            }
        }

        fun createException(messageKey: String, vararg args: Any?): IllegalArgumentException =
            IllegalArgumentException(MessageFormat.format(messageKey.substringAfter('.').replace('_', ' '), *args))
    }

    var plugin: XdPlugin by xdLink1(XdPlugin)

    var name by xdRequiredStringProp()

    var extendedEntityType by xdRequiredStringProp()

    private var typeName by xdStringProp("attributeType")

    private var scopeName by xdStringProp("scope")

    var attributeType: XdPluggedAttributeType<*, XdPluggedAttribute<*>>
        get() = XdPluggedAttributeType.byName(typeName ?: XdPluggedAttributeType.STRING.name)
        set(value) {
            typeName = value.name
        }

    var scope: XdAttributeScope?
        get() = scopeName?.let { XdAttributeScope.valueOf(it) }
        set(value) {
            scopeName = value?.name
        }

    fun getValue(owner: XdEntity): Any? = getValue(owner.entity)

    fun getValue(owner: Entity): Any? = XdPluggedDataContainer.find(owner, plugin)?.attributeOf(this)?.value

    fun setValue(owner: XdEntity, value: Any?) = setValue(owner.entity, value)

    /**
     * Null removes the stored value. A stored value of another attribute type than the
     * declaration's is replaced; a secret value is kept as a secret whatever the declaration's type.
     */
    fun setValue(owner: Entity, value: Any?) {
        val existing = XdPluggedDataContainer.find(owner, plugin)?.attributeOf(this)
        if (value == null) {
            existing?.delete()
            return
        }
        val type = if (value is SecretAttributeValue) XdPluggedAttributeType.SECRET else attributeType
        val expected = type.newAttributeClass()
        val attribute = existing?.takeIf { expected.isInstance(it) } ?: run {
            existing?.delete()
            type.newAttribute().also {
                it.declaration = this
                XdPluggedDataContainer.findOrNew(owner, plugin).attributes.add(it)
            }
        }
        attribute.assign(value)
    }

    private fun XdPluggedAttributeType<*, *>.newAttributeClass(): Class<*> =
        if (this === XdPluggedAttributeType.SECRET) XdPluggedSecretAttribute::class.java else XdPluggedStringAttribute::class.java
}

/** What a plugin stores on one entity: its setting values and its external references. */
class XdPluggedDataContainer(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluggedDataContainer>() {
        /** The owner's link to its containers. */
        const val CONTAINERS_LINK = "pluggedDataContainers"

        /** The name of the container's link back to an owner of the type. */
        fun getBackwardLinkName(ownerType: XdEntityType<*>): String = "owner${ownerType.entityType}"

        fun findAllContainers(owner: XdEntity): XdQuery<XdPluggedDataContainer> = findAllContainers(owner.entity)

        fun findAllContainers(owner: Entity): XdQuery<XdPluggedDataContainer> =
            owner.getLinks(CONTAINERS_LINK).asQuery(XdPluggedDataContainer)

        fun find(owner: XdEntity, plugin: XdPlugin): XdPluggedDataContainer? = find(owner.entity, plugin)

        fun find(owner: Entity, plugin: XdPlugin): XdPluggedDataContainer? =
            findAllContainers(owner).firstOrNull(XdPluggedDataContainer::plugin eq plugin)

        fun findOrNew(owner: Entity, plugin: XdPlugin): XdPluggedDataContainer = find(owner, plugin) ?: new {
            this.plugin = plugin
            entity.setLink("owner${owner.type}", owner)
            owner.addLink(CONTAINERS_LINK, entity)
        }
    }

    var plugin: XdPlugin by xdLink1(XdPlugin)

    val attributes: XdMutableQuery<XdPluggedAttribute<*>> by xdLink0_N(XdPluggedAttribute, onDelete = OnDeletePolicy.CASCADE)

    val externalReferences: XdMutableQuery<XdExternalReference> by xdLink0_N(XdExternalReference, onDelete = OnDeletePolicy.CASCADE)

    fun attributeOf(declaration: XdPluggedAttributeDeclaration): XdPluggedAttribute<*>? =
        attributes.asSequence().firstOrNull { it.declaration == declaration }

    /** The owner no longer links to a deleted container. */
    override fun delete() {
        entity.linkNames.forEach { linkName ->
            if (linkName.startsWith("owner")) entity.getLink(linkName)?.deleteLink(CONTAINERS_LINK, entity)
        }
        super.delete()
    }
}
