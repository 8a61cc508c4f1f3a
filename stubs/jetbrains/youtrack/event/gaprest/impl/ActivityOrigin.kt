// Stand-in for the host's activity origin as its REST layer shows it: who made the change when, through which integration.
package jetbrains.youtrack.event.gaprest.impl

import jetbrains.charisma.persistence.user.User

abstract class ActivityOrigin {
    abstract val id: String
    abstract val author: User
    abstract val timestamp: Long
    abstract val integration: Integration
}

/** An outside system that changes the host's data. */
abstract class Integration {
    abstract val id: String
    abstract val name: String
    abstract val type: String
    abstract val url: String?
}
