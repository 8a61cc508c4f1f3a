// Stand-in for the host's group of all users, made on first use.
package jetbrains.youtrack.core.persistent

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

val xdAllUsersGroup: XdUserGroup
    get() = XdUserGroup.query(XdUserGroup::allUsersGroup eq true).firstOrNull()
        ?: XdUserGroup.new("All Users").also { it.allUsersGroup = true }
