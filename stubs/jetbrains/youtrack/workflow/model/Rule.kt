// Stand-in for the host's workflow rule: a scripted object of a workflow plugin that reacts to changes.
package jetbrains.youtrack.workflow.model

interface Rule {
    val name: String
}
