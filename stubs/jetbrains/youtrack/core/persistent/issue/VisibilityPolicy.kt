// Stand-in for the host's visibility policy of a project: a help desk project limits documents to its team.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.isEmpty

class VisibilityPolicy(private val project: XdProject) {
    private val restricted get() = project.type == XdProjectType.HELPDESK

    fun canChangeVisibility(document: XdProjectDocument, users: XdQuery<XdUser>, groups: XdQuery<XdUserGroup>): Boolean =
        !restricted || !(users.isEmpty && groups.isEmpty)

    fun isAllowedCommentVisibility(comment: XdComment): Boolean =
        !restricted || !(comment.permittedUser.isEmpty && comment.permittedGroup.isEmpty)

    fun applyVisibility(document: XdProjectDocument) {
        val team = project.team
        if (restricted && team != null && document.permittedGroup.isEmpty && document.permittedUser.isEmpty) {
            document.permittedGroup.add(team)
        }
    }

    fun applyVisibility(comment: XdComment) {
        val team = project.team
        if (restricted && team != null && !isAllowedCommentVisibility(comment)) {
            comment.permittedGroup.add(team)
        }
    }
}
