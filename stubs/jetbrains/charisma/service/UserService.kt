// Stand-in for the host's user service: the root user, made on first use.
package jetbrains.charisma.service

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.firstOrNull

/** The host's administrator: a super user with the login "root". */
class XdRootUser(entity: Entity) : XdSuperUser(entity) {
    companion object : XdNaturalEntityType<XdRootUser>()

    override val isSystem: Boolean get() = true
}

class UserService {
    val root: XdRootUser
        get() = XdRootUser.all().firstOrNull() ?: XdRootUser.new {
            login = "root"
            fullName = "root"
            XdSuperUser.doInit(this)
        }
}

val userService = UserService()
