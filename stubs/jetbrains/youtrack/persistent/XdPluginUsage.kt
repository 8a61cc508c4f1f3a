// Stand-in for the host's plugin usage: the older name of a plugin configuration, with its plugin's name and continuity.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import kotlinx.dnq.xdBooleanProp

typealias XdPluginUsage = XdPluginConfiguration

/** The name of the configuration's plugin; setting it installs a plugin of that name when there is none. */
var XdPluginUsage.pluginName: String
    get() = plugin.name
    set(value) {
        plugin = XdPlugin.find(value) ?: XdPlugin.new { name = value }
    }

var XdPluginUsage.continuous by xdBooleanProp()
