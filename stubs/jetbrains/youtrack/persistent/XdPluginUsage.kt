// Stand-in for the host's plugin usage: a plugin's named configuration with string parameters.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp

open class XdPluginUsage(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPluginUsage>()

    var pluginName by xdStringProp()
    var continuous by xdBooleanProp()

    fun getParameter(key: String): String? = entity.getBlobString(PREFIX + key)

    fun hasParameter(key: String): Boolean = getParameter(key) != null

    fun setParameter(key: String, value: String?) {
        if (value == null) entity.deleteBlob(PREFIX + key) else entity.setBlobString(PREFIX + key, value)
    }

    private val PREFIX get() = "parameter."
}
