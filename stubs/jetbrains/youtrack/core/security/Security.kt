// Stand-in for the host's security: permissions through roles granted to groups, the logged-in user, entity security.
package jetbrains.youtrack.core.security

import jetbrains.youtrack.core.persistent.user.XdAssignedRole
import jetbrains.youtrack.core.persistent.user.XdSuperUser
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.query.asSequence

enum class Permission(val global: Boolean = false) {
    READ_ISSUE, UPDATE_ISSUE, CREATE_WATCH_FOLDER, ADMIN_READ_APP(true), ADMIN_UPDATE_APP(true)
}

enum class Operation { READ, UPDATE, CREATE, DELETE }

val Operation.isRead: Boolean get() = this == Operation.READ

/** Marks an entity type that every user may access. */
@Target(AnnotationTarget.CLASS)
annotation class AllowAllSecurity

/** The access rule of one entity type. */
interface PerTypeEntitySecurity<T : XdEntity> {
    val xdEntityType: XdEntityType<T>
    fun isAccessible(xdEntity: T, operation: Operation, user: XdUser): Boolean
}

class Security {
    /** A super user has every permission; any other user those of the roles granted to its groups. */
    fun hasPermission(user: XdUser?, permission: Permission): Boolean = user != null &&
        (user is XdSuperUser || grantedRoles(user).any { permission in it.role.permissions })

    fun hasPermissionInGlobalProject(user: XdUser?, permission: Permission): Boolean = user != null &&
        (user is XdSuperUser || grantedRoles(user).any { it.project == null && permission in it.role.permissions })

    private fun grantedRoles(user: XdUser): Sequence<XdAssignedRole> {
        val groups = user.groups.asSequence().toSet()
        return XdAssignedRole.all().asSequence().filter { it.group in groups }
    }
}

val security = Security()

/** The user the current thread acts for: a temporary server principal first, else the logged-in one. */
class PrincipalManager {
    private val temporary = ThreadLocal<XdUser?>()
    private val loggedIn = ThreadLocal<XdUser?>()

    fun setTemporaryServerPrincipal(user: XdUser) = temporary.set(user)
    fun unsetTemporaryServerPrincipal() = temporary.remove()
    fun setLoggedInUser(user: XdUser?) = loggedIn.set(user)
    fun getLoggedInUser(): XdUser? = temporary.get() ?: loggedIn.get()
}

val principalManager = PrincipalManager()

@get:JvmName("loggedInUserOrNullValue")
val loggedInUserOrNull: XdUser? get() = principalManager.getLoggedInUser()

val loggedInUser: XdUser get() = loggedInUserOrNull ?: throw IllegalStateException("No user is logged in")

fun getLoggedInUserOrNull(): XdUser? = loggedInUserOrNull
