// Stand-in for the host's REST user entity (jetbrains.charisma.persistence.user).
package jetbrains.charisma.persistence.user

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.toXd

open class User : DatabaseEntity() {
    override val xdEntity: XdUser get() = entity.toXd()
}
