// Stand-in for the host's entity listeners: project deletion handlers and the auto-watch rule switch.
package jetbrains.youtrack.persistent.listeners

import jetbrains.youtrack.core.persistent.issue.XdProject

/** Called for every project the host deletes, before it goes. */
interface ProjectDeleteHandler {
    fun handleDelete(project: XdProject)
}

class AutoWatchListener {
    /** Marks a run in which the auto-watch rules are not applied. */
    val ignoreRuleEngine = ThreadLocal.withInitial { false }
}

val autoWatchListener = AutoWatchListener()
