// Stand-in for the host's plugin configuration entities: a plugin's settings (plugged attributes) and where they apply.
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp

/**
 * A configuration may have a parent: a setting declared for the parent's entity type is read
 * from and written to that parent, so children share it. Deleting a parent deletes its children.
 */
abstract class XdAbstractPluginConfiguration(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractPluginConfiguration>()

    var plugin: XdPlugin by xdLink1(XdPlugin)

    var parentConfiguration: XdAbstractPluginConfiguration? by xdLink0_1(XdAbstractPluginConfiguration, onTargetDelete = OnDeletePolicy.CASCADE)

    var enabled by xdBooleanProp()

    private var attributeScopeName by xdStringProp("attributeScope")

    /** The scope a new configuration's settings belong to. */
    open val initAttributeScope: XdAttributeScope? get() = null

    var attributeScope: XdAttributeScope?
        get() = attributeScopeName?.let { XdAttributeScope.valueOf(it) } ?: initAttributeScope
        set(value) {
            attributeScopeName = value?.name
        }

    /** This configuration and its ancestors, nearest first. */
    val lineage: List<XdAbstractPluginConfiguration>
        get() = generateSequence(this) { it.parentConfiguration }.take(MAX_DEPTH).toList()

    /** Kept as a link of this configuration too, so adding one changes this configuration. */
    val entryConfigurations: XdQuery<XdPluginEntryConfiguration>
        get() = entity.getLinks("entryConfigurations").toList().asQuery(XdPluginEntryConfiguration)

    val nonWidgetConfigurations: XdQuery<XdPluginEntryConfiguration> get() = entryConfigurations

    fun newEntryConfiguration(entry: XdPluginEntry): XdPluginEntryConfiguration {
        val owner = this
        return XdPluginEntryConfiguration.new {
            this.plugin = entry.plugin
            this.entry = entry
            this.parentConfiguration = owner
        }.also { owner.entity.addLink("entryConfigurations", it.entity) }
    }

    open fun findAttributeDeclaration(name: String): XdPluggedAttributeDeclaration? =
        XdPluggedAttributeDeclaration.firstOrNullForConfiguration(this, name)

    /** The declarations of the plugin's settings that apply to this configuration or its ancestors. */
    fun findAllParameterDeclarations(): List<XdPluggedAttributeDeclaration> {
        val types = lineage.map { it.entityTypeName }
        return XdPluggedAttributeDeclaration.query(XdPluggedAttributeDeclaration::plugin eq plugin).asSequence()
            .filter { it.extendedEntityType in types }
            .toList()
    }

    fun getParameter(name: String): Any? = findAttributeDeclaration(name)?.let { it.getValue(ownerOf(it)) }

    /** A setting with no declaration yet is declared as a string for this configuration's type. */
    open fun setParameter(name: String, value: Any?) {
        val declaration = findAttributeDeclaration(name)
            ?: XdPluggedAttributeDeclaration.findOrNew(plugin, entityTypeName, name, XdPluggedAttributeType.STRING)
        declaration.setValue(ownerOf(declaration), value)
    }

    fun hasParameter(name: String): Boolean = getParameter(name) != null

    fun removeParameter(name: String) {
        findAttributeDeclaration(name)?.let { it.setValue(ownerOf(it), null) }
    }

    inline fun <reified T> getTypedParameter(name: String): T? = getParameter(name) as? T

    /** The configuration in this lineage that holds the declared setting. */
    fun ownerOf(declaration: XdPluggedAttributeDeclaration): XdAbstractPluginConfiguration =
        lineage.firstOrNull { it.entityTypeName == declaration.extendedEntityType } ?: this

    val entityTypeName: String get() = entity.type
}

private const val MAX_DEPTH = 16

/** A configuration of a whole plugin. */
open class XdPluginConfiguration(entity: Entity) : XdAbstractPluginConfiguration(entity) {
    companion object : XdNaturalEntityType<XdPluginConfiguration>()

    fun init(plugin: XdPlugin) {
        this.plugin = plugin
        this.enabled = true
    }
}

/** The shared parent of the configurations that use the same connection settings. */
class XdUmbrellaPluginConfiguration(entity: Entity) : XdPluginConfiguration(entity) {
    companion object : XdNaturalEntityType<XdUmbrellaPluginConfiguration>() {
        fun new(plugin: XdPlugin): XdUmbrellaPluginConfiguration = new { init(plugin) }
    }
}

/** The configuration of one entry (script) of a plugin, under a plugin configuration. */
class XdPluginEntryConfiguration(entity: Entity) : XdAbstractPluginConfiguration(entity) {
    companion object : XdNaturalEntityType<XdPluginEntryConfiguration>()

    var entry: XdPluginEntry by xdLink1(XdPluginEntry)
}

/** A plugin attached to an entity, such as a project, through the raw link "target". */
class XdProjectPluginConfiguration(entity: Entity) : XdAbstractPluginConfiguration(entity) {
    companion object : XdNaturalEntityType<XdProjectPluginConfiguration>()
}

/** The configuration that attaches the plugin to the entity, made on the first call. */
fun XdPlugin.attach(target: XdEntity): XdProjectPluginConfiguration {
    val plugin = this
    return XdProjectPluginConfiguration.query(XdProjectPluginConfiguration::plugin eq plugin).asSequence()
        .firstOrNull { it.entity.getLink("target") == target.entity }
        ?: XdProjectPluginConfiguration.new {
            this.plugin = plugin
            this.enabled = true
            entity.setLink("target", target.entity)
        }
}

/** The root of the configuration's lineage: the configuration whose settings its family shares. */
val XdAbstractPluginConfiguration.effectiveParent: XdPluginConfiguration
    get() = lineage.last() as? XdPluginConfiguration
        ?: throw IllegalStateException("Configuration $xdId has no plugin configuration above it")

@JvmName("effectiveParentOf")
fun XdAbstractPluginConfiguration.getEffectiveParent(): XdPluginConfiguration = effectiveParent

@JvmName("effectiveParentOfConfiguration")
fun getEffectiveParent(configuration: XdAbstractPluginConfiguration): XdPluginConfiguration = configuration.effectiveParent

/** The plugin configuration of the scripting context running on this thread. */
val currentConfiguration: XdPluginConfiguration
    get() = scriptingContextHolder.get()?.pluginConfiguration
        ?: throw IllegalStateException("No plugin configuration is in use on this thread")

@JvmName("currentConfigurationOfThread")
fun getCurrentConfiguration(): XdPluginConfiguration = currentConfiguration
