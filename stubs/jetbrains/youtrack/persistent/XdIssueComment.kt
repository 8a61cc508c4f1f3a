// Stand-in for the host's issue comments and attachments, linked to their issue.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.XdAttachment
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

typealias XdComment = jetbrains.youtrack.core.persistent.XdComment

class XdIssueComment(entity: Entity) : XdComment(entity) {
    companion object : XdNaturalEntityType<XdIssueComment>() {
        /** A comment of the issue by the author, written now. */
        fun new(text: String, issue: XdIssue, author: XdUser?, init: XdIssueComment.() -> Unit = {}): XdIssueComment = new {
            this.text = text
            this.issue = issue
            this.author = author
            this.created = System.currentTimeMillis()
            init()
        }
    }

    var issue: XdIssue by xdLink1(XdIssue)
    val attachments by xdLink0_N(XdIssueAttachment)
    val project: XdProject get() = issue.project
}

/** An attachment of an issue, an article or a comment. */
abstract class XdBaseAttachment(entity: Entity) : XdAttachment(entity)

class XdIssueAttachment(entity: Entity) : XdBaseAttachment(entity) {
    companion object : XdNaturalEntityType<XdIssueAttachment>()

    var issue: XdIssue? by xdLink0_1(XdIssue)
    var comment: XdIssueComment? by xdLink0_1(XdIssueComment)
    var removedFromComment: XdIssueComment? by xdLink0_1(XdIssueComment)
}

val XdIssue.comments: XdQuery<XdIssueComment> get() = XdIssueComment.query(XdIssueComment::issue eq this)

val XdIssue.attachments: XdQuery<XdIssueAttachment> get() = XdIssueAttachment.query(XdIssueAttachment::issue eq this)

fun XdIssue.addVote(user: XdUser) {
    voters.add(user)
}

val XdProject.leader get() = this.leader

/** Makes the user a member of the group. */
fun XdUser.addGroup(group: XdUserGroup) = addToGroup(group)
