// Stand-in for the host's REST project entity and per-request values (jetbrains.charisma.persistent).
package jetbrains.charisma.persistent

import jetbrains.gap.resource.GapContext
import jetbrains.gap.resource.Secured
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** A project as a REST entity. */
open class Project : DatabaseEntity(), Secured {
    override val xdEntity: XdProject get() = entity.toXd()

    /** The current user may read the project's issues. */
    fun canAccess(): Boolean = security.hasPermission(loggedInUserOrNull, Permission.READ_ISSUE)

    override fun isAccessible(): Boolean = canAccess()
}

/** A value computed once per REST request (each time outside a request). */
fun <T> gapContextLazy(init: () -> T): ReadOnlyProperty<Any?, T> = object : ReadOnlyProperty<Any?, T> {
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = GapContext.getOrPut(this, init)
}
