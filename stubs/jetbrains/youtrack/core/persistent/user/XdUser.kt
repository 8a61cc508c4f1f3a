// Stand-in for the host's user entity: login, names, type, groups and the watch of issues.
package jetbrains.youtrack.core.persistent.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

open class XdUser(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUser>() {
        fun findByLogin(login: String): XdUser? = query(XdUser::login eq login).firstOrNull()

        /** The login itself when free, else the login with the first free number appended. */
        fun generateUniqueLogin(login: String): String =
            generateSequence(0) { it + 1 }.map { if (it == 0) login else "$login$it" }
                .first { query(XdUser::login eq it).isEmpty }
    }

    var login by xdRequiredStringProp(unique = true)
    var fullName by xdStringProp()
    var email by xdStringProp()
    var password by xdStringProp()
    var banned by xdBooleanProp()
    var registered by xdBooleanProp()
    private var typeName by xdStringProp()
    val groups by xdLink0_N(XdUserGroup)

    var type: XdUserType
        get() = XdUserType.valueOf(typeName ?: XdUserType.STANDARD_USER.name)
        set(value) {
            typeName = value.name
        }

    open val isSystem: Boolean get() = false

    val name: String get() = fullName ?: login

    /** Makes the user a registered member of all users. */
    fun register() {
        registered = true
        addToGroup(xdAllUsersGroup)
    }

    fun addToGroup(group: XdUserGroup) {
        groups.add(group)
        group.users.add(this)
    }

    fun hasPermission(permission: Permission): Boolean = security.hasPermission(this, permission)

    fun watchIssue(issue: XdIssue) {
        issue.watchers.add(this)
    }
}

enum class XdUserType { STANDARD_USER, AGENT, REPORTER }

/** A user with all permissions, such as the host's root or the import user. */
abstract class XdSuperUser(entity: Entity) : XdUser(entity) {
    companion object {
        fun doInit(user: XdSuperUser) {
            user.fullName = user.fullName ?: user.entity.getProperty("login") as String?
            user.register()
        }
    }
}
