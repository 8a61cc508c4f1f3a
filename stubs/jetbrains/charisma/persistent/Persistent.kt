// Stand-in for the host's persistence helpers: the link associations cache, the default project template, the silent-apply marker, the logged-in user.
package jetbrains.charisma.persistent

import jetbrains.charisma.persistent.link.LinkAssociationsCache
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUser

val linkAssociationsCache = LinkAssociationsCache()

val defaultProjectTemplate = ProjectTemplate(XdProjectType.DEFAULT)

/** On while commands are applied without making events of their own (see runWith). */
val silentApplyEventMarker: ThreadLocal<Boolean> = ThreadLocal.withInitial { false }

/** The user the current thread acts for; throws when none. */
val xdLoggedInUser: XdUser get() = loggedInUser
