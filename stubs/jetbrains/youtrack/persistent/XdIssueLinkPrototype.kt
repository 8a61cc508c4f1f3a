// Stand-in for the host's issue link types: each direction is a raw link between issues, named after the type.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdIssueLinkPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueLinkPrototype>() {
        fun find(name: String): XdIssueLinkPrototype? = query(XdIssueLinkPrototype::name eq name).firstOrNull()
    }

    var name by xdRequiredStringProp(unique = true)
    var sourceToTarget by xdRequiredStringProp()
    var targetToSource by xdStringProp()
    var directed by xdBooleanProp()
    var aggregation by xdBooleanProp()

    val localizedName: String? get() = name
    val localizedSourceToTarget: String? get() = sourceToTarget
    val localizedTargetToSource: String? get() = targetToSource

    /** The raw link that holds, on an issue, the issues it links to (outward) or is linked from. */
    fun getAssociationName(outward: Boolean): String = if (outward || !directed) "$name.out" else "$name.in"

    fun link(source: XdIssue, target: XdIssue) {
        source.entity.addLink(getAssociationName(true), target.entity)
        target.entity.addLink(getAssociationName(false), source.entity)
    }

    fun unlink(source: XdIssue, target: XdIssue) {
        source.entity.deleteLink(getAssociationName(true), target.entity)
        target.entity.deleteLink(getAssociationName(false), source.entity)
    }
}
