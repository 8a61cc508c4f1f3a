// Stand-in for the host's REST readers and writers of plugin settings.
package jetbrains.youtrack.scripts.gaprest.app

import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration

class SettingResolvers {
    /** The setting's value where the configuration keeps it, or the default. */
    fun getSettingValue(declaration: XdPluggedAttributeDeclaration, configuration: XdAbstractPluginConfiguration, defaultValue: Any?): Any? =
        declaration.getValue(configuration.ownerOf(declaration)) ?: defaultValue

    /** Stores a value given as text, converted to the setting's type. */
    fun setSettingValue(declaration: XdPluggedAttributeDeclaration, configuration: XdAbstractPluginConfiguration, value: String?) {
        declaration.setValue(configuration.ownerOf(declaration), declaration.attributeType.fromText(value))
    }
}

val settingResolvers: SettingResolvers = SettingResolvers()
