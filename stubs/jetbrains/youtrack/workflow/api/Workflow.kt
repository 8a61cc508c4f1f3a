// Stand-in for the host's workflow API helpers on projects and documents: fields by name, the team, attachments.
package jetbrains.youtrack.workflow.api

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.XdIssueAttachment
import java.io.InputStream

/** The project's field of that name (case ignored), or null. */
fun XdProject.findFieldByName(name: String): XdProjectCustomField? = XdProjectCustomField.findProjectCustomField(name, this)

val XdProject.team: XdUserGroup get() = this.team

@JvmName("teamOf")
fun XdProject.getTeam(): XdUserGroup = team

/** Attaches the stream's content to the issue or article as a new file, created now by the current user. */
fun XdProjectDocument.addAttachment(inputStream: InputStream, name: String, encoding: String?, mimeType: String?): XdBaseAttachment {
    val document = this
    val attachment: XdBaseAttachment = when (document) {
        is XdIssue -> XdIssueAttachment.new { issue = document }
        is XdArticle -> XdArticleAttachment.new { article = document }
        else -> throw IllegalArgumentException("Attachments are for issues and articles, not ${document.javaClass.simpleName}")
    }
    return attachment.apply {
        this.name = name
        this.charset = encoding
        this.mimeType = mimeType
        this.created = System.currentTimeMillis()
        this.author = loggedInUserOrNull
        content = inputStream
    }
}
