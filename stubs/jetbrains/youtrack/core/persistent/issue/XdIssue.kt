// Stand-in for the host's issue: a project document with resolution, votes, watchers and links to other issues.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.XdProjectDocumentKey
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdNullableLongProp

class XdIssue(entity: Entity) : XdProjectDocument(entity) {
    companion object : XdNaturalEntityType<XdIssue>() {
        /** A new issue of the project; it takes the project's next number at flush unless given one. */
        fun new(project: XdProject): XdIssue = new {
            this.project = project
            this.created = System.currentTimeMillis()
        }
    }

    override fun beforeFlush() {
        super.beforeFlush()
        if (numberInProject == 0L) numberInProject = issueNumberProvider.next(project)
    }

    var resolved by xdNullableLongProp()
    var isDraft by xdBooleanProp()
    var unauthenticatedReporter by xdBooleanProp()
    val voters by xdLink0_N(XdUser)
    val watchers by xdLink0_N(XdUser)
}

class XdIssueKey(entity: Entity) : XdProjectDocumentKey(entity) {
    companion object : XdNaturalEntityType<XdIssueKey>()
}
