/*
 * Maps users and groups from an import source onto XdUser and XdUserGroup entities and links each
 * incoming user to a stored account. Groups are loaded first, page by page, and each member goes
 * through processUser and is added to the group. After that, all standalone users are handled in
 * one transaction. processUser records each mapping in the users cache, and findUser and toUser
 * read it back later. Group lookups everywhere go through the same unforbid naming, so findGroup
 * finds the groups that processGroup created.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.api.UserInfo
import jetbrains.youtrack.imports.api.findOrCreate
import jetbrains.youtrack.imports.misc.bulkSize
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import jetbrains.youtrack.persistent.addGroup
import jetbrains.youtrack.persistent.security.XdRole
import jetbrains.youtrack.workflow.api.team

// loads the group's members page by page, each page in its own transaction
private fun processGroupUsers(group: UserGroup, skip: Int = 0) {
    val bs = bulkSize
    val users = client.getUsers(group, skip, bs).toList()
    transactional {
        processGroup(group, users)
    }
    // A full page may have more behind it, so this recurses to the next page. With bs = 100, 250
    // members give pages of 100, 100 and 50, and the last page stops the loop. With exactly 200
    // members, a third call gets an empty page, and processGroup still runs once with no members.
    if (users.size == bs)
        processGroupUsers(group, skip + bs)
}

fun processUsersAndGroups(usersAndGroups: UsersAndGroups) {
    usersAndGroups.groups.forEach { group -> processGroupUsers(group) }
    // Groups come first, and each page gets its own transaction. All users without a group are
    // then processed in one transaction.
    transactional {
        usersAndGroups.users.forEach { user -> processUser(user) }
    }
}

fun processUser(user: User): XdUser {
    /*
     * if foreign id (as well as name) defined - then
     * find user from table, this user will point to
     * existing ignoring email YT user or new YT user.
     * If needed, email and full name of this user
     * may be overwritten by values from received User object
     */
    val transientUser =
            if (user.id.isNotBlank()) {
                // A blank id or a blank name makes the import fail with a localized exception, and
                // no user is created.
                if (user.name.isNotBlank()) {
                    val foreignId = user.id
                    val ytForeignUserData = XdImportedUserData.findByExternalId(foreignId)
                    val ytUser = if (ytForeignUserData != null) {
                        // Only an existing record is logged here. A newly created one is logged
                        // silently.
                        if (!ytForeignUserData.isNew)
                            logger.trace { "YT ImportedUserData found for foreign user with id $foreignId" }
                        val ytUserToUpdate = ytForeignUserData.user
                        // Email is always overwritten from the incoming user, but the full name
                        // only when one is given.
                        ytUserToUpdate.email = user.email
                        if (user.fullName != null) {
                            ytUserToUpdate.fullName = user.fullName!!
                        }
                        // The stored login follows the incoming name, so a renamed foreign user
                        // stays linked through its id.
                        ytForeignUserData.login = user.name
                        ytUserToUpdate
                    } else {
                        // When no full name is given, the login is used as the full name.
                        val newFullName = user.fullName ?: user.name.also { foreignName ->
                            logger.info { "No full name provided for user '$foreignName', using login instead" }
                        }
                        logger.debug { "No YT ImportedUserData found for foreign user with id $foreignId, will find an existing user or create a new one" }
                        val ytUser = findOrCreate(
                                XdUser,
                                unforbid(user.name, ":</> ", "."),
                                user.email,
                                newFullName,
                                banned = user.banned,
                                ytImportedUserData = if (user.deleted)
                                    null
                                else
                                    XdImportedUserData.createFactory(user.name, foreignId)
                        )
                        if (ytUser.isNew)
                            logger.info {
                                "YouTrack user created with login ${ytUser.login}" +
                                        " and associated with foreign user with login ${user.name}"
                            }
                        else
                            logger.debug {
                                "Existing YouTrack user with login ${ytUser.login}" +
                                        " has been associated with foreign user with login ${user.name}"
                            }
                        ytUser
                    }
                    ytUser
                } else
                    throw createException(null, "ImportProcedure.Name_of_a_user_with_id_{0}_name_is_either_empty_or_contains_spaces_only", user.id)
            } else
                throw createException(null, "ImportProcedure.User_id_is_either_empty_or_contains_spaces_only_name_{0}", user.name)
    // This mapping is what findUser and toUser later resolve against.
    schema.usersCache.storeXd(user, transientUser)
    return transientUser
}

fun processGroup(userGroup: UserGroup, members: Iterable<User>): XdUserGroup {
    // The group is found or created by its unforbid-processed name, with no project and no role.
    val group = findOrCreate(XdUserGroup, unforbid(userGroup.name), null, null)
    members.forEach { user ->
        processUser(user).addGroup(group)
    }
    return group
}

fun processRoles(project: Project, ytProject: XdProject) {
}

fun nameGroup(projectName: String, suffix: String): String {
    // For example, a project name that unforbid leaves unchanged, "Demo", gives "Demo developers".
    return "${unforbid(projectName)} $suffix"
}

val XdProject.developersGroup: XdUserGroup
    get() = team ?: findOrCreate(XdUserGroup, nameGroup(name, "developers"), this, XdRole.findOrCreateDeveloperRole())

val XdProject.adminsGroup: XdUserGroup
    get() = findOrCreate(XdUserGroup, nameGroup(name, "admins"), this, XdRole.findOrCreateAdminRole())

fun UserInfo.toUser(): User = schema.usersCache.findUser(this)

fun findUser(user: User): XdUser {
    return schema.usersCache.findXd(user)
}

/**
 * The name is looked up through the same unforbid mapping that processGroup uses. A group that was
 * never created raises IllegalStateException.
 */
fun findGroup(group: UserGroup): XdUserGroup =
        XdUserGroup.find(unforbid(group.name))
                ?: throw IllegalStateException("No group found with name ${group.name}")
