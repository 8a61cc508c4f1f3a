// Stand-in for the host's external references: the id (and visible id) an entity has in an integration.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdExternalReference(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdExternalReference>()

    var id by xdRequiredStringProp()
    var integration: XdPluginUsage? by xdLink0_1(XdPluginUsage, onTargetDelete = OnDeletePolicy.CASCADE)
}

class XdExternalProjectDocumentReference(entity: Entity) : XdExternalReference(entity) {
    companion object : XdNaturalEntityType<XdExternalProjectDocumentReference>()

    var visibleId by xdStringProp()
}
