/*
 * Spring bean behind importGroupApi: the developers group is the project team, and the admins
 * group is found or created through a binder carrying the project-admin role.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.scripts.extensions.findOrCreateProjectAdmin
import jetbrains.youtrack.workflow.api.getTeam
import org.springframework.stereotype.Service

@Service("importGroupApi")
class ImportGroupApiImpl : ImportGroupApi {

    override fun findOrCreateDevelopersGroup(project: XdProject): XdUserGroup {
        return project.getTeam()
    }

    override fun findOrCreateAdminsGroup(project: XdProject): XdUserGroup {
        // For a project named Alpha, if unforbid leaves the name as is, the group is "Alpha
        // admins"; that string fills both UserGroup arguments.
        val groupName = "${unforbid(project.name)} admins"
        val userGroup = UserGroup(groupName, groupName)
        val projectAdminRole = XdRole.findOrCreateProjectAdmin()
        val binder = ImportBinderXdUserGroup(project, projectAdminRole)
        return binder.findOrCreateXdEntity(userGroup)
    }

}
