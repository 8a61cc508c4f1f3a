// Stand-in for the host's installed plugins and their entries (scripts named "pluginName/entryName").
package jetbrains.youtrack.core.app

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdPlugin(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPlugin>() {
        fun find(name: String): XdPlugin? = query(XdPlugin::name eq name).firstOrNull()
    }

    var name by xdRequiredStringProp(unique = true)

    val entries: XdMutableQuery<XdPluginEntry> by xdLink0_N(XdPluginEntry::plugin, onDelete = OnDeletePolicy.CASCADE)
}

class XdPluginEntry(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluginEntry>() {
        fun findByFullName(fullName: String): XdPluginEntry? {
            val name = runCatching { ScriptFullName.parse(fullName) }.getOrNull() ?: return null
            return XdPlugin.find(name.pluginName)?.entries?.firstOrNull(XdPluginEntry::name eq name.scriptName)
        }

        /** Installs a script as an entry of the named plugin, creating the plugin or replacing the entry's text. */
        fun install(fullName: String, script: String): XdPluginEntry {
            val name = ScriptFullName.parse(fullName)
            val plugin = XdPlugin.find(name.pluginName) ?: XdPlugin.new { this.name = name.pluginName }
            val entry = findByFullName(fullName) ?: new {
                this.name = name.scriptName
                this.plugin = plugin
            }
            entry.script = script
            return entry
        }
    }

    var name by xdRequiredStringProp()

    var plugin: XdPlugin by xdLink1(XdPlugin::entries)

    /** The script's text. */
    var script by xdBlobStringProp()

    val fullName: ScriptFullName get() = ScriptFullName(plugin.name, name)
}
