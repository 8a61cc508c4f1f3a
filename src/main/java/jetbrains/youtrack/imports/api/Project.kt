/*
 * Holds a full project to import: the id, key and name inherited from ProjectInfo, plus lead,
 * fields, admin and team members, type and agents. Member lists default to empty and the type
 * defaults to DEFAULT.
 */
package jetbrains.youtrack.imports.api

class Project(id: String, key: String, name: String,
              val description: String?,
              val archived:Boolean?,
              val lead: User,
              val fields: Iterable<ProjectField>,
              val adminUsers: Iterable<User> = emptyList(),
              val adminGroups: Iterable<UserGroup> = emptyList(),
              val teamUsers: Iterable<User> = emptyList(),
              val teamGroups: Iterable<UserGroup> = emptyList(),
              val type: ProjectType = ProjectType.DEFAULT,
              val agents: Iterable<User> = emptyList() ) : ProjectInfo(id, key, name) {

    /**
     * The admin, team and agent lists are left out of this string.
     */
    override fun toString(): String {
        return "Project(id=$id, key=$key, name=$name, description=$description, archived=$archived, lead=$lead, fields=$fields, type = ${type.name})"
    }
}
