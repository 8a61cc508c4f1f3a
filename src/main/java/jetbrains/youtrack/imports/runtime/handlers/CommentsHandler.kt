/*
 * Imports comments into issues or articles. transformFromJs reads a script object into a Comment,
 * filling missing update data from the author and creation time. setValueToDocument then finds or
 * creates the persistent comment and records update info only when it differs from creation. It
 * applies visibility, adds article references and links already imported attachments. Attachment
 * parsing is delegated to the attachments handler, fetched lazily.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.imports.api.Comment
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.persistence.reference.XdCommentToArticleReference
import jetbrains.youtrack.imports.runtime.AddEntityEventHandler
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.ImportBinderXdComment
import jetbrains.youtrack.imports.runtime.ImportFinderXdArticleAttachment
import jetbrains.youtrack.imports.runtime.ImportFinderXdIssueAttachment
import jetbrains.youtrack.imports.runtime.ImportFinderXdUser
import jetbrains.youtrack.imports.runtime.ImportFinderXdUserGroup
import jetbrains.youtrack.imports.runtime.getFieldHandler
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.scripts.persistent.getCurrentConfiguration
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.requiredString

import kotlinx.dnq.query.addAll

import org.graalvm.polyglot.Value

class CommentsHandler : SubItemsHandler<Comment, XdComment>("comments") {

    /**
     * Resolved on first use, so the attachments handler only has to exist by the time a comment
     * with attachments is parsed.
     */
    private val attachmentsHandler by lazy(LazyThreadSafetyMode.NONE) { getFieldHandler("attachments", FieldType.ATTACHMENT) as AttachmentsHandler }

    override fun setValueToDocument(fieldHr: String, document: XdProjectDocument, value: Comment): XdComment {
        val xdComment = ImportBinderXdComment(document).findOrCreateXdEntity(value)
        // Because transformFromJs defaults updated to created, a comment with no update data skips
        // this block.
        if (value.updated != value.created) {
            xdComment.text = xdComment.text
            xdComment.updatedBy = ImportFinderXdUser.findUser(value.updatedBy)
            xdComment.updated = value.updated
        }

        val project = document.project
        when (xdComment) {
            is XdIssueComment -> {
                // Issue comments may use the project's default visibility, but only when no
                // explicit users or groups are given; mixing the two fails the import.
                if (value.defaultVisibility) {
                    if (value.visibleToUsers.isNotEmpty() || value.visibleToGroups.isNotEmpty()) {
                        throw IllegalArgumentException("You can't have both default visibility and visibility settings")
                    }
                    project.visibilityPolicy.applyVisibility(xdComment)
                } else {
                    xdComment.setVisibility(value)
                    // If the explicit users and groups are not allowed by the project's policy,
                    // the policy's default visibility is applied instead.
                    if (!project.visibilityPolicy.isAllowedCommentVisibility(xdComment)) {
                        // Assure we have at least default visibility
                        project.visibilityPolicy.applyVisibility(xdComment)
                    }
                }
            }
            else -> {
                // Article and other comments take the explicit visibility as is, with no policy
                // check.
                xdComment.setVisibility(value)
            }
        }
        // References are stored only when they point to an article and the comment itself is an
        // article comment; others are ignored.
        value.references?.forEach { r ->
            if (r.documentType == XdArticle.entityType && xdComment is XdArticleComment) {
                XdCommentToArticleReference.new {
                    integration = getCurrentConfiguration()
                    sourceDocument = xdComment
                    linkedDocumentId = r.linkedDocumentId
                    refToReplace = r.refToReplace
                    link = r.link
                }
            }
        }

        // Attachments are looked up among already imported ones of the matching kind; any not
        // found are skipped.
        if (xdComment is XdIssueComment) {
            value.attachments?.forEach { a ->
                ImportFinderXdIssueAttachment.findAttachment(a)?.let { xdComment.attachments.add(it) }
            }
        } else if (xdComment is XdArticleComment) {
            value.attachments?.forEach { a ->
                ImportFinderXdArticleAttachment.findAttachment(a)?.let { xdComment.attachments.add(it) }
            }
        }

        return xdComment
    }

    private fun XdComment.setVisibility(value: Comment) {
        // Both sets are cleared first, so a re-imported comment ends with exactly the imported
        // visibility, and a null list leaves that set empty.
        permittedGroup.clear()
        permittedUser.clear()
        value.visibleToUsers?.let { permittedUser.addAll(it.map { ImportFinderXdUser.findUser(it) }) }
        value.visibleToGroups?.let { permittedGroup.addAll(it.map { ImportFinderXdUserGroup.findGroup(it) }) }
    }

    override fun transformFromJs(no: Any, path: String): Comment {
        no as Value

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
                defaultVisibility = no.getDefaultVisibility(),
                references = no.references(path),
                attachments = no.attachments("$path.attachments"))
    }

    override fun extractUsers(value: Comment): Iterable<User> {
        // Users named only in visibility settings are added so they are also collected for import.
        return super.extractUsers(value) + (value.visibleToUsers ?: emptySet())
    }

    override fun extractGroups(value: Comment): Iterable<UserGroup> {
        return super.extractGroups(value) + (value.visibleToGroups ?: emptySet())
    }

    /**
     * Null array entries are removed before indexing, so in [a, null, b] item b is parsed with
     * path index 1.
     */
    private fun Value.attachments(path: String) = getProperty(path, "array", Iterable::class.java)?.filterNotNull()?.mapIndexed { index, item -> attachmentsHandler.transformFromJs(item, "$path[$index]") }
    /**
     * The add event is dated at the comment's creation time and attributed to its author.
     */
    override fun createAddEventHandler(path: String, xdSubItem: XdComment): EventHandler = AddEntityEventHandler(path, xdSubItem.created, xdAuthor = xdSubItem.author, target = xdSubItem)
}
