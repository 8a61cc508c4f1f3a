/*
 * Spring component that names PluggableClientFactory as its model class and wraps plugin entries
 * into ClientFactoryPluggableObject instances.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.imports.model.PluggableClientFactory
import jetbrains.youtrack.scripts.gaprest.PluggableObject
import jetbrains.youtrack.scripts.gaprest.PluggableObjectsTypeProvider
import kotlin.reflect.KClass
import org.springframework.stereotype.Component

@Component
class ClientFactoryTypeProvider : PluggableObjectsTypeProvider {
    override val pluggableObjectModelClass: KClass<PluggableClientFactory> = PluggableClientFactory::class

    override fun doWrap(pluginEntry: XdPluginEntry): PluggableObject {
        // Hands XodusDatabase.wrap the entry's underlying entity, not the XdPluginEntry wrapper,
        // together with the target class.
        return XodusDatabase.wrap(ClientFactoryPluggableObject::class.java, pluginEntry.entity)
    }
}
