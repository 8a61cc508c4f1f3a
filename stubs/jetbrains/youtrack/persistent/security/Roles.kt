// Stand-in for the host's roles under their security package name.
package jetbrains.youtrack.persistent.security

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup

typealias XdRole = jetbrains.youtrack.core.persistent.user.XdRole

/** Grants the role to the group in the project, or everywhere without a project. */
fun XdAssignedRole.Companion.grantRoleToGroup(role: XdRole, project: XdProject?, group: XdUserGroup): XdAssignedRole =
    XdAssignedRole.new {
        this.role = role
        this.project = project
        this.group = group
    }
