/*
 * Groups imported users and groups so that several results can be merged with plus.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup

/**
 * Carries users and user groups together.
 */
data class DataUsersAndGroups(
    val users: Iterable<User>,
    val groups: Iterable<UserGroup>
) {
    /**
     * Null arguments are dropped, so the call with no arguments gives two empty collections.
     */
    constructor(user: User? = null, group: UserGroup? = null) : this(listOfNotNull(user), listOfNotNull(group))

    /**
     * Concatenates both sides without removing duplicates.
     */
    operator fun plus(other: DataUsersAndGroups) = DataUsersAndGroups(
        users + other.users,
        groups + other.groups
    )
}
