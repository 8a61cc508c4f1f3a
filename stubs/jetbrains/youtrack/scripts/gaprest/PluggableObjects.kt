// Stand-in for the host's REST view of plugin entries by the kind of object their scripts make.
package jetbrains.youtrack.scripts.gaprest

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlin.reflect.KClass

abstract class PluggableObject : DatabaseEntity() {
    abstract override val xdEntity: XdPluginEntry
}

/** Wraps the plugin entries whose script makes objects of [pluggableObjectModelClass]. */
interface PluggableObjectsTypeProvider {
    val pluggableObjectModelClass: KClass<out Any>

    fun doWrap(pluginEntry: XdPluginEntry): PluggableObject
}
