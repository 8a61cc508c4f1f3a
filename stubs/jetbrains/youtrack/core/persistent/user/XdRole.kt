// Stand-in for the host's roles: a role holds permissions and is granted to a group in a project or globally.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdRole>() {
        fun findOrCreate(name: String, vararg permissions: Permission): XdRole =
            query(XdRole::name eq name).firstOrNull() ?: new {
                this.name = name
                this.permissions = permissions.toSet()
            }

        fun findOrCreateProjectAdmin() = findOrCreate("Project Admin", *Permission.values().filter { !it.global }.toTypedArray())
        fun findOrCreateAdminRole() = findOrCreate("Admin", *Permission.values())
        fun findOrCreateDeveloperRole() = findOrCreate("Developer", Permission.READ_ISSUE, Permission.UPDATE_ISSUE, Permission.CREATE_WATCH_FOLDER)
    }

    var name by xdRequiredStringProp(unique = true)
    private var permissionNames by xdStringProp()

    var permissions: Set<Permission>
        get() = permissionNames.orEmpty().split(',').filter { it.isNotEmpty() }.map { Permission.valueOf(it) }.toSet()
        set(value) {
            permissionNames = value.joinToString(",") { it.name }
        }
}

/** A role granted to a group, in one project or (without a project) everywhere. */
class XdAssignedRole(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAssignedRole>() {
        fun grantRoleToGroup(role: XdRole, project: XdProject?, group: XdUserGroup): XdAssignedRole = new {
            this.role = role
            this.project = project
            this.group = group
        }
    }

    var role: XdRole by xdLink1(XdRole)
    var project: XdProject? by xdLink0_1(XdProject)
    var group: XdUserGroup by xdLink1(XdUserGroup)
}
