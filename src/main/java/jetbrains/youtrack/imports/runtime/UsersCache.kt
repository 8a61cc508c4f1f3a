/*
 * Caches imported users and their matching XdUser entities by foreign id and by name. putXdUser
 * fills all four maps in one call, and each lookup tries one key, then the other.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserInfo

class UsersCache {

    private val usersById: MutableMap<String, User> = mutableMapOf()
    private val usersByName: MutableMap<String, User> = mutableMapOf()

    fun findUser(userInfo: UserInfo): User? =
            userInfo.name.let { name -> usersByName[name] ?: usersById[name] }

    private val xdUsersByForeignId: MutableMap<String, XdUser> = mutableMapOf()
    private val xdUsersByForeignName: MutableMap<String, XdUser> = mutableMapOf()

    internal fun putXdUser(user: User, xdUser: XdUser) {
        xdUsersByForeignId[user.id] = xdUser
        xdUsersByForeignName[user.name] = xdUser

        usersById[user.id] = user
        usersByName[user.name] = user
    }

    /**
     * A match by id takes precedence over a match by name.
     */
    internal fun getXdUser(user: User): XdUser? = xdUsersByForeignId[user.id] ?: xdUsersByForeignName[user.name]
}
