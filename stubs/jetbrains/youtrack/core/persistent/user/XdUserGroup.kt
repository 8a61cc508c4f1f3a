// Stand-in for the host's user group: a named set of users.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdUserGroup(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserGroup>() {
        fun find(name: String): XdUserGroup? = query(XdUserGroup::name eq name).firstOrNull()

        fun new(name: String): XdUserGroup = new { this.name = name }
    }

    var name by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var allUsersGroup by xdBooleanProp()
    val users by xdLink0_N(XdUser)
}
