/*
 * Maps an import user to the stored user through the schema's users cache, failing rather than
 * returning null when unmapped.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User

object ImportFinderXdUser {
    fun findUser(user: User): XdUser {
        val cachedUser = schema.usersCache.getXdUser(user)
        if (cachedUser == null) {
            throw IllegalStateException("Could not find imported user: ${user.hr} -> X")
        }
        return cachedUser
    }
}
