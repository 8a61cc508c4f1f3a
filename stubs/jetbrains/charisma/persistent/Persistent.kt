// Stand-in for the host's persistence helpers: the link associations cache, the default project template, the silent-apply marker, the logged-in user, REST views of projects.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.link.LinkAssociationsCache
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser

val linkAssociationsCache = LinkAssociationsCache()

val defaultProjectTemplate = ProjectTemplate(XdProjectType.DEFAULT)

/** On while commands are applied without making events of their own (see runWith). */
val silentApplyEventMarker: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

/** The user the current thread acts for; throws when none. */
val xdLoggedInUser: XdUser get() = loggedInUser

/** The project as the host's REST layer hands it out: a view of a stored project entity. */
open class Project {
    /** The project entity the view shows; set by whoever wraps it. */
    lateinit var entity: Entity

    val xdProject: XdProject get() = XdProject.wrap(entity)
}
