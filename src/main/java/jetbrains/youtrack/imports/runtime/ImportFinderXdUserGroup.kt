/*
 * Maps an import group to a stored group: the all-users group matches by ID, any other by its name
 * after unforbid, failing when no group matches.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.imports.api.ALL_USERS_GROUP
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.unforbid

object ImportFinderXdUserGroup {
    fun findGroup(group: UserGroup): XdUserGroup {
        if (group.id == ALL_USERS_GROUP.id) return xdAllUsersGroup
        val name = unforbid(group.name)
        return XdUserGroup.find(name) ?: throw IllegalStateException("No group found with name $name")
    }
}
