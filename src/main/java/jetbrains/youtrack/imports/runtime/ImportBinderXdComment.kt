/*
 * Binds an imported Comment to a persistent comment on the given project document, reusing one
 * whose external id matches within that document and otherwise creating a new one. The document's
 * type picks the comment kind: an issue gets an issue comment with markdown enabled, an article
 * gets an article comment, and any other type raises IllegalArgumentException. New comments get
 * trimmed text, a resolved author, the source creation time and the source id as external id, and
 * are counted in plugin usage.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.Comment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId

internal class ImportBinderXdComment(private val xdDocument: XdProjectDocument) : ImportBinder<Comment, XdComment> {
    override fun findOrCreateXdEntity(value: Comment): XdComment {
        // The lookup runs first, so importing the same comment again returns the stored entity
        // instead of creating a duplicate.
        return findByExternalId(value) ?: run {
            val newXdComment = createNewXdComment(value)
            pluginUsageValueInc(IMPORTED_COMMENTS_CTX_KEY)
            // Storing the source id is what lets findByExternalId match this comment on later
            // imports.
            newXdComment.setExternalId(value.id)
            importPersistenceLogger.debug { "Created new comment ${value.hr} -> ${newXdComment.info}" }
            newXdComment
        }
    }

    private fun findByExternalId(value: Comment): XdComment? {
        // Each search is limited to this document, so a comment with the same external id on
        // another issue or article does not match.
        return when (xdDocument) {
            is XdIssue -> XdIssueComment.findByExternalId(
                value.id
            ) { it.issue == this@ImportBinderXdComment.xdDocument }?.apply { usesMarkdown = true }
            is XdArticle -> XdArticleComment.findByExternalId(
                value.id
            ) { it.article == this@ImportBinderXdComment.xdDocument }
            else -> throw createIllegalContainerException()
        }
    }

    private fun createNewXdComment(value: Comment): XdComment {
        val origText = value.text.trim()
        // Whitespace-only text such as "   " trims to "" and is replaced by "<empty comment>".
        val text = if (origText.isNotEmpty()) origText else "<empty comment>"
        val author = ImportFinderXdUser.findUser(value.author)
        return when (xdDocument) {
            is XdIssue -> XdIssueComment.new(text, xdDocument, author) {
                usesMarkdown = true
                created = value.created
            }
            is XdArticle -> XdArticleComment.new(text, xdDocument, author) {
                created = value.created
            }
            else -> throw createIllegalContainerException()
        }
    }

    /**
     * Both lookup and creation throw this for any container that is neither an issue nor an
     * article.
     */
    private fun createIllegalContainerException() =
        IllegalArgumentException("Unknown descendant of ${XdProjectDocument::class.java.name}: ${xdDocument.javaClass.name}")
}
