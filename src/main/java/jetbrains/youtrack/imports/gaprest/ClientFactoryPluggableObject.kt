/*
 * Exposes a plugin entry as a client-factory pluggable REST object, whose entity is an
 * XdPluginEntry and whose type alias is "client".
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.SecondarySerializer
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.gaprest.PluggableObject

@SecondarySerializer
open class ClientFactoryPluggableObject : PluggableObject() {
    override val xdEntity: XdPluginEntry by entityDelegate<XdPluginEntry>()
    open val typeAlias = "client"
}
