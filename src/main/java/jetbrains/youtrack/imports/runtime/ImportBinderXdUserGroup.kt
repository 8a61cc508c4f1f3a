/*
 * Maps an imported UserGroup to an XdUserGroup. The all-users group is matched by its id and
 * resolves to the built-in group. Any other group is looked up by its cleaned name, and a new
 * group is created only when that lookup finds nothing. A new group is exported through
 * ringImporter: globally when the binder has no project, or inside the project after the role has
 * been granted to the group.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.imports.api.ALL_USERS_GROUP
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.persistence.ringImporter
import jetbrains.youtrack.persistent.security.grantRoleToGroup
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

open class ImportBinderXdUserGroup(private val xdProject: XdProject? = null, private val xdRole: XdRole? = null) : ImportBinder<UserGroup, XdUserGroup> {

    override fun findOrCreateXdEntity(value: UserGroup): XdUserGroup {
        // This check is by id alone, so the special group is returned before any name lookup or
        // creation can happen.
        if (value.id == ALL_USERS_GROUP.id) {
            return (xdAllUsersGroup).also { group ->
                importGroupsAndUsersLogger.trace { "Found all users group ${value.hr} -> ${group.info}" }
            }
        }

        // Lookup and creation both use the name after unforbid, so a later import of the same
        // group finds the group created here.
        val fixedName = unforbid(value.name)
        findByName(fixedName)?.also { group ->
            (importGroupsAndUsersLogger.trace { "Found user group by name ${value.hr} -> ${group.info}" })
            return group
        }

        return createNewXdGroup(value, fixedName).also { newGroup ->
            importPersistenceLogger.info { "Created user group ${value.hr} -> ${newGroup.info}" }
        }
    }

    private fun findByName(fixedName: String): XdUserGroup? = XdUserGroup.filter { it.name eq fixedName }.firstOrNull()

    private fun createNewXdGroup(value: UserGroup, normalisedName: String): XdUserGroup {
        // Pending changes are flushed before the group is made, and again after it is exported.
        flush()
        val newXdUserGroup = XdUserGroup.new(normalisedName)

        if (xdProject == null) {
            importGroupsAndUsersLogger.trace { "Exporting user group ${newXdUserGroup.info} to Hub" }
            ringImporter.importGroup(newXdUserGroup)
        } else {
            // A project without a role is rejected only at creation. A binder built this way
            // therefore fails only when a group actually has to be created.
            if (xdRole == null) {
                throw IllegalArgumentException("Role can not be null if project is not null")
            }
            XdAssignedRole.grantRoleToGroup(xdRole, xdProject, newXdUserGroup)
            importGroupsAndUsersLogger.trace { "Exporting user group ${newXdUserGroup.info} to Hub in project ${xdProject.info}" }
            ringImporter.importGroup(newXdUserGroup, xdProject)
        }
        flush()
        return (newXdUserGroup)
    }
}
