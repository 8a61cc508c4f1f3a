/*
 * Imports comments into issues or articles and reads comment data from Rhino script objects.
 * setValueToDocument reuses a comment that the current integration has already stored under the
 * same external id, or creates one with its author, external id and creation time. Edit data and
 * visibility lists are then applied to either kind.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.article.persistent.comments
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.Comment
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.persistence.findManyByExternalIdForCurrentIntegration
import jetbrains.youtrack.imports.persistence.setExternalId
import jetbrains.youtrack.persistent.XdComment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.requiredString

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.firstOrNull

import org.mozilla.javascript.IdScriptableObject

class CommentsHandler : SubItemsHandler<Comment, XdComment>("comments") {

    override fun setValueToDocument(fieldHr: String, document: XdProjectDocument, comment: Comment): XdComment {
        // A null text throws here; text that is blank after trimming is stored as "<empty
        // comment>".
        val text = comment.text!!.trim().ifEmpty { "<empty comment>" }
        val ytComment = when (document) {
            is XdIssue -> {
                // On a matching issue comment only the markdown flag is refreshed at this point;
                // its text changes only through the edit branch below.
                val issueComment = document.comments.findManyByExternalIdForCurrentIntegration(comment.id)
                    .firstOrNull() as XdIssueComment?
                issueComment?.apply { usesMarkdown = comment.usesMarkdown }
            }
            is XdArticle -> {
                document.comments.findManyByExternalIdForCurrentIntegration(comment.id).firstOrNull()
            }
            else -> throw IllegalArgumentException(
                "Unknown descendant of ${XdProjectDocument::class.java.name}: ${document.javaClass.name}"
            )
        } ?: run {
            // The author is looked up only when a new comment has to be created.
            val author = findUser(comment.author)
            when (document) {
                is XdIssue -> XdIssueComment.new(text, document, author).apply {
                    usesMarkdown = comment.usesMarkdown
                }
                is XdArticle -> XdArticleComment.new(text, document, author)
                else -> throw IllegalArgumentException(
                    "Unknown descendant of ${XdProjectDocument::class.java.name}: ${document.javaClass.name}"
                )
            }.apply {
                setExternalId(this, comment.id)
                created = comment.created
            }
        }
        // transformFromJs sets updated to created when no update time is given. For example, with
        // created 1000 and updated 1000 this block is skipped; with updated 2000 the text, editor
        // and update time are overwritten.
        if (comment.updated != comment.created) {
            ytComment.apply {
                this.text = text
                updatedBy = findUser(comment.updatedBy)
                updated = comment.updated
            }
        }
        // addAll only adds, so users or groups already permitted on a reused comment stay
        // permitted.
        comment.visibleToUsers?.let { users ->
            ytComment.permittedUser.addAll(users.map { findUser(it) })
        }
        comment.visibleToGroups?.let { groups ->
            ytComment.permittedGroup.addAll(groups.map { findGroup(it) })
        }
        return ytComment
    }

    override fun transformFromJs(no: Any, path: String): Comment {
        no as IdScriptableObject
        val created = no.created(path)
        val author = no.author(path)
        return Comment(
            id = no.id(path),
            text = no.requiredString("$path.text"),
            author = author,
            created = created,
            updatedBy = no.updatedBy(path) ?: author,
            updated = no.updated(path) ?: created,
            visibleToUsers = no.visibleToUsers(path),
            visibleToGroups = no.visibleToGroups(path),
            usesMarkdown = no.getBooleanProperty("usesMarkdown") ?: true
        )
    }

    /**
     * Visibility users and groups are added to those the base class extracts, so they are resolved
     * along with the author and editor.
     */
    override fun extractUsers(value: Comment): Iterable<User> =
        super.extractUsers(value) + (value.visibleToUsers ?: setOf())

    override fun extractGroups(value: Comment): Iterable<UserGroup> =
        super.extractGroups(value) + (value.visibleToGroups ?: setOf())
}
