// Stand-in for the host's user data: what an integration knows of a user (login, external id), and the reserved users.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

open class XdUserData(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdUserData>()

    var login by xdStringProp()
    var id by xdStringProp()
    var user: XdUser? by xdLink0_1(XdUser, onTargetDelete = OnDeletePolicy.CLEAR)
}

/** Makes the user data of one integration. */
interface UserDataFactory {
    fun createUserData(): XdUserData
}

private fun reservedUser(login: String, fullName: String): XdUser =
    XdUser.query(XdUser::login eq login).firstOrNull() ?: XdUser.new {
        this.login = login
        this.fullName = fullName
    }

/** The user that stands for every deleted user. */
object XdDeletedUser {
    fun get(): XdUser = reservedUser("deleted_user", "Deleted User")
}

/** The user that stands for an author nobody knows. */
object XdUndefinedUser {
    fun get(): XdUser = reservedUser("guest", "Guest")
}
