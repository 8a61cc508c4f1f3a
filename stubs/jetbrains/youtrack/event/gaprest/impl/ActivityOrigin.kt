// Stand-in for the host's REST view of where an activity came from (jetbrains.youtrack.event.gaprest.impl).
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistence.user.User

/** Who or what made an activity, and when. */
abstract class ActivityOrigin {
    abstract val id: String
    abstract val author: User
    abstract val timestamp: Long
    abstract val integration: Integration
}

/** The integration (such as an import) that an activity came through. */
abstract class Integration {
    abstract val id: String
    abstract val name: String
    abstract val type: String
    abstract val url: String?
}
