package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.persistent.security.ringApi
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.ring.hubUserDetails
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.toXd

/**
 * Exports what an import creates to the hub: users with their details, groups (in a project, with
 * a role), projects, and the members of project teams. Each call returns the exported entity.
 */
object RingImporter {
    /**
     * Keyed by login, so exporting the same login again replaces the details.
     */
    fun importUser(user: XdUser): XdUser = user.also { ringApi.exported["user:${it.login}"] = hubUserDetails(it) }

    fun importUser(user: Entity): Entity = importUser(user.toXd<XdUser>()).entity

    /**
     * A group without a project is stored with an empty value.
     */
    fun importGroup(group: XdUserGroup, project: XdProject? = null): XdUserGroup =
        group.also { ringApi.exported["group:${it.name}"] = project?.shortName ?: "" }

    /**
     * The group entry is written before the team entry. Without a project, no team entry is
     * written.
     */
    fun importGroup(group: Entity, project: Entity? = null, role: Entity? = null): Entity =
        importGroup(group.toXd<XdUserGroup>(), project?.toXd<XdProject>()).entity.also { importTeam(it, project, role) }

    fun importProject(project: Entity): Entity =
        project.also { ringApi.exported["project:${it.toXd<XdProject>().shortName}"] = it.toXd<XdProject>().name }

    /** The group joins the project's team in the hub, under the role. */
    fun importTeam(group: Entity, project: Entity?, role: Entity?): Entity = group.also {
        // The role's name property is the stored value; no role stores an empty string.
        if (project != null) addToTeam(it.toXd<XdUserGroup>(), project.toXd<XdProject>(), role?.getProperty("name") as String?)
    }

    fun addToTeam(user: XdUser, project: XdProject) {
        ringApi.exported["team:${project.shortName}:user:${user.login}"] = ""
    }

    fun addToTeam(group: XdUserGroup, project: XdProject, role: String? = null) {
        ringApi.exported["team:${project.shortName}:group:${group.name}"] = role ?: ""
    }
}

val ringImporter get() = RingImporter
