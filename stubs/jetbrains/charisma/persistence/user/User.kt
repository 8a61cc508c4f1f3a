// Stand-in for the host's user as its REST layer hands it out: a view of a stored user entity.
package jetbrains.charisma.persistence.user

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser

open class User {
    /** The user entity the view shows; set by whoever wraps it. */
    lateinit var entity: Entity

    val xdUser: XdUser get() = XdUser.wrap(entity)
}
