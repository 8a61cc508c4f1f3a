/*
 * Pairs imported users with groups. The secondary constructor turns an optional user and an
 * optional group into one-element lists, or empty lists when null. plus joins two pairs list by
 * list, keeping duplicates.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup

data class UsersAndGroups(val users: Iterable<User>, val groups: Iterable<UserGroup>) {

    constructor(user: User? = null, group: UserGroup? = null) : this(user?.let { listOf(it) } ?: listOf(), group?.let { listOf(it) } ?: listOf())

    operator fun plus(other: UsersAndGroups): UsersAndGroups =
            UsersAndGroups(users + other.users, groups + other.groups)
}
