// Stand-in for the host's cache of issue link associations: each raw link name on issues with its link type and direction.
package jetbrains.charisma.persistent.link

import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

enum class LinkDirection { OUTWARD, INWARD, BOTH }

/** A link type seen from one side: outward (source to target) or inward. */
data class DirectedLinkPrototype(val prototype: XdIssueLinkPrototype, val outward: Boolean)

class LinkAssociationsCache {
    /** The raw link names of issues by direction, read from the link types that exist now. */
    fun getAssociations(direction: LinkDirection): Map<String, DirectedLinkPrototype> {
        val result = LinkedHashMap<String, DirectedLinkPrototype>()
        XdIssueLinkPrototype.all().asSequence().forEach { prototype ->
            if (direction != LinkDirection.INWARD) result[prototype.getAssociationName(true)] = DirectedLinkPrototype(prototype, true)
            if (direction != LinkDirection.OUTWARD && prototype.directed) {
                result[prototype.getAssociationName(false)] = DirectedLinkPrototype(prototype, false)
            }
        }
        return result
    }
}
