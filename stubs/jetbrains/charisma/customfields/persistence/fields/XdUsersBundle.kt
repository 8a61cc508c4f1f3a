// Stand-in for the host's bundle of users: single users and whole groups whose members a user field accepts.
package jetbrains.charisma.customfields.persistence.fields

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdLink0_N

class XdUsersBundle(entity: Entity) : XdBundle(entity) {
    companion object : XdNaturalEntityType<XdUsersBundle>()

    val individuals by xdLink0_N(XdUser)
    val groups by xdLink0_N(XdUserGroup)

    /** The users the bundle accepts: its single users and the members of its groups. */
    val aggregatedUsers: Sequence<XdUser>
        get() = (individuals.asSequence() + groups.asSequence().flatMap { it.users.asSequence() }).distinct()

    val users: XdQuery<XdUser> get() = aggregatedUsers.map { it.entity }.toList().asQuery(XdUser)

    override fun findElement(name: String): XdUser? = aggregatedUsers.firstOrNull { it.login.equals(name, ignoreCase = true) }
}
