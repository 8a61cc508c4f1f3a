/*
 * Binds the users and groups that an import source declares or references to an XdProject.
 * Project-level admins, team users, helpdesk agents, admin groups and team groups are each bound,
 * joined to the matching project group and added to the team through ringImporter. Users and
 * groups referenced by imported field values and history go through processUsersAndGroups. Work is
 * split into many short transactional blocks. Group members are fetched from client page by page,
 * each page handled in its own transaction.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.size
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.bulkSize
import jetbrains.youtrack.imports.persistence.ringImporter
import jetbrains.youtrack.persistent.addGroup
import jetbrains.youtrack.scripts.extensions.findOrCreateProjectAdmin
import jetbrains.youtrack.scripts.persistent.getExternalId
import kotlinx.dnq.query.asSequence

/**
 * Field values and history changes of all documents go into one flat list. The Document keys are
 * dropped, and list order follows the maps' iteration order.
 */
fun extractUserData(
    docsFieldsData: Map<Document, Map<String, FieldData<*>>>,
    docsHistoryData: Map<Document, List<FieldChangeData<*>>>
): List<UsersAndGroupsExtractable> {
    return buildList {
        addAll(docsFieldsData.values.flatMap { it.values })
        addAll(docsHistoryData.values.flatten())
    }
}

fun processProjectUsersAndGroups(project: Project, xdProject: XdProject) {
    val importBinderXdUser = ImportBinderXdUser(xdProject)
    // Admins and team users are bound in one transaction. Each one is added to the project group
    // and then to the team.
    transactional {
        importLogger.info { "Processing ${project.adminUsers.size} admin users declared in ${project.hr}" }
        project.adminUsers.forEach {
            importBinderXdUser.findOrCreateXdEntity(it)
                .let { xdUser ->
                    xdUser.addGroup(xdProject.adminsGroup)

                    ringImporter.addToTeam(xdUser, xdProject)
                }
        }
        importGroupsAndUsersLogger.info { "Processing ${project.teamUsers.size} team users declared in ${project.hr}" }
        project.teamUsers.forEach {
            importBinderXdUser.findOrCreateXdEntity(it)
                .let { xdUser ->
                    xdUser.addGroup(xdProject.team)

                    ringImporter.addToTeam(xdUser, xdProject)
                }
        }
    }

    // Agents are bound only for helpdesk projects, with a binder built with the extra true
    // argument. Each agent gets its own transaction.
    if (transactional { xdProject.type == XdProjectType.HELPDESK }) {
        importGroupsAndUsersLogger.info { "Processing ${project.agents.size} agents declared in ${project.hr}" }
        val agentImportBinderXdUser = ImportBinderXdUser(xdProject, true)

        project.agents.forEach { agent ->
            transactional {
                agentImportBinderXdUser.findOrCreateXdEntity(agent)
                    .let { xdUser ->
                        ringImporter.addToTeam(xdUser, xdProject)
                    }
            }
        }
    }

    if (project.adminGroups.isNotEmpty()) {
        importGroupsAndUsersLogger.info { "Processing ${project.adminGroups.size} admin groups declared in ${project.hr}" }
        // The project admin role is looked up in its own transaction and then passed to
        // processGroupUsers, so these groups are bound with that role.
        project.adminGroups.forEach { group ->
            transactional { XdRole.findOrCreateProjectAdmin() }.let { projectAdminRole ->
                processGroupUsers(group, xdProject, projectAdminRole)
            }
            // The group is found again after processGroupUsers, and the team addition runs in a
            // separate transaction.
            transactional { ringImporter.addToTeam(ImportFinderXdUserGroup.findGroup(group), xdProject) }
        }
    }
    if (project.teamGroups.isNotEmpty()) {
        importGroupsAndUsersLogger.info { "Processing ${project.teamGroups.size} team groups declared in ${project.hr}" }
        project.teamGroups.forEach { group ->
            processGroupUsers(group, xdProject)
            transactional { ringImporter.addToTeam(ImportFinderXdUserGroup.findGroup(group), xdProject) }
        }
    }

    // The leader is added to the admins and team groups last, after all other memberships are set.
    transactional {
        xdProject.leader.addGroup(xdProject.adminsGroup)
        xdProject.leader.addGroup(xdProject.team)

        xdProject
    }
}

fun processUsersAndGroups(data: List<UsersAndGroupsExtractable>, xdProject: XdProject) {
    val usersAndGroups = data.map {
        it.extractUsersAndGroups()
    }

    // Groups are deduplicated by id, so a group referenced by many documents has its members
    // fetched only once.
    usersAndGroups.flatMap { it.groups }.distinctBy { it.id }.forEach { group ->
        processGroupUsers(group, xdProject)
    }

    val importBinderXdUser = ImportBinderXdUser(xdProject)
    // Users are deduplicated by id and all bound in a single transaction.
    usersAndGroups.flatMap { it.users }.distinctBy { it.id }.let { users ->
        transactional {
            users.forEach { user ->
                importBinderXdUser.findOrCreateXdEntity(user)
            }
        }
    }
}

/**
 * When role is null, a plain group binder is used. Otherwise the binder gets the project and role.
 * A group flagged allUsersGroup makes the function return before anything is fetched.
 */
private fun processGroupUsers(group: UserGroup, xdProject: XdProject, role: XdRole? = null) {
    // the built-in all-users group gets no members added
    val xdGroup = transactional {
        (if (role == null) ImportBinderXdUserGroup() else ImportBinderXdUserGroup(xdProject, role)).findOrCreateXdEntity(group)
            .let { if (it.allUsersGroup) null else it }
    } ?: return

    val importBinderXdUser = ImportBinderXdUser(xdProject)
    importGroupsAndUsersLogger.info { "Caching group ${group.hr} users bound to current import" }
    // External ids of the current members are cached once and then used to skip them. The set is
    // not updated while paging, so a user who appears twice across pages is bound twice.
    val groupUsersExternalIds = transactional {
        xdGroup.users.asSequence().mapNotNull { xdUser ->
            xdUser.getExternalId()
        }.toSet()
    }

    // fetch group users page by page until a short page is returned
    val bs = bulkSize
    // For example, with bs 100, a full page of 100 moves on to skip 100, and a page of 40 ends the
    // loop. If the total is an exact multiple of bs, one more empty page is fetched.
    for (skip in 0..Int.MAX_VALUE step bs) {
        val users = client.getUsers(group, skip, bs).toList()

        transactional {
            importGroupsAndUsersLogger.info { "Processing group ${group.hr} users: [${skip + 1}..${skip + bs}] -> ${users.size}" }

            users.forEach {
                if (it.id !in groupUsersExternalIds) {
                    importBinderXdUser.findOrCreateXdEntity(it)
                        .also { xdUser: XdUser ->
                            xdUser.addGroup(xdGroup)
                        }
                }
            }
        }

        if (users.size < bs) {
            return
        }
    }
}

/**
 * Each access calls findOrCreateAdminsGroup, so the group is looked up or created every time.
 */
private val XdProject.adminsGroup
    get() = importGroupApi.findOrCreateAdminsGroup(this)
