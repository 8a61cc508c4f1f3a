// Stand-in for the host's plugin usage: the older name of a plugin configuration, with its plugin's name and continuity.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

typealias XdPluginUsage = XdPluginConfiguration

var XdPluginUsage.pluginName by xdStringProp()

var XdPluginUsage.continuous by xdBooleanProp()
