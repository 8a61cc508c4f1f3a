/*
 * Binds an imported Attachment to a stored attachment on one issue or article, reading file bytes
 * from the buffered AttachmentData file. Lookup is by external id, limited to the owning document.
 * A hit refreshes content, updated time and visibility. A miss creates a new attachment through
 * addAttachment, then applies the same updated time and visibility. Only XdIssue and XdArticle
 * owners are supported; any other XdProjectDocument gets an IllegalArgumentException.
 */
package jetbrains.youtrack.imports.runtime

import java.io.FileInputStream
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.imports.runtime.handlers.AttachmentData
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import kotlinx.dnq.query.addAll
import jetbrains.youtrack.workflow.api.addAttachment

internal class ImportBinderXdAttachment(private val xdDocument: XdProjectDocument, private val bufferedAttachment: AttachmentData) : ImportBinder<Attachment, XdBaseAttachment> {
    override fun findOrCreateXdEntity(value: Attachment): XdBaseAttachment {
        val boundXdAttachment = findByExternalId(value)
        if (boundXdAttachment != null) {
            updateContent(boundXdAttachment, value)
            setUpdated(boundXdAttachment, value)
            updateVisibility(boundXdAttachment, value)
            return boundXdAttachment
        }
        val xdNewAttachment = createNewXdAttachment(value)
        xdNewAttachment.setExternalId(value.id)
        setUpdated(xdNewAttachment, value)
        updateVisibility(xdNewAttachment, value)

        importPersistenceLogger.debug { "Created new attachment ${value.hr} -> ${xdNewAttachment.info}" }
        return xdNewAttachment
    }

    /**
     * The stored updated time is written only when the source reports a change after creation; for
     * example, created 1000 and updated 1000 leaves the field untouched.
     */
    private fun setUpdated(attachment: XdBaseAttachment, value: Attachment) {
        if (value.updated > value.created) {
            attachment.updated = value.updated
        }
    }

    /**
     * Content is replaced only when the stored created time equals the source's and the source was
     * updated later; an attachment whose created time differs keeps its name, mime type and
     * content.
     */
    private fun updateContent(attachment: XdBaseAttachment, value: Attachment) {
        if (attachment.created == value.created) {
            if (value.updated > value.created) {
                attachment.setNameAndExtension(value.fileName)
                attachment.mimeType = value.mimeType
                attachment.content = FileInputStream(bufferedAttachment.file)
            }
        }
    }

    private fun updateVisibility(attachment: XdBaseAttachment, value: Attachment) {
        // Visibility is additive: users and groups are added to the permitted sets and nothing
        // already there is removed, and a null list skips that set.
        value.visibleToUsers?.map { ImportFinderXdUser.findUser(it) }?.let { users -> attachment.permittedUser.addAll(users) }
        value.visibleToGroups?.map { ImportFinderXdUserGroup.findGroup(it) }?.let { groups -> attachment.permittedGroup.addAll(groups) }
    }

    /**
     * The filter restricts the external id match to attachments of this same issue or article, so
     * the same id on another document is not matched.
     */
    private fun findByExternalId(value: Attachment): XdBaseAttachment? {
        if (xdDocument is XdIssue) {
            return XdIssueAttachment.findByExternalId(value.id) { it.issue == xdDocument }
        } else if (xdDocument is XdArticle) {
            return XdArticleAttachment.findByExternalId(value.id) { it.article == xdDocument }
        }
        throw createIllegalContainerException()
    }

    private fun createNewXdAttachment(value: Attachment): XdBaseAttachment {
        val author = ImportFinderXdUser.findUser(value.author)
        val fileStream = FileInputStream(bufferedAttachment.file)
        // Charset and mime type detected in the buffered file's metadata take precedence over
        // those declared on the Attachment whenever metadata is present.
        val attachment = xdDocument.addAttachment(
                inputStream = fileStream,
                name = value.fileName,
                encoding = bufferedAttachment.metaData?.charset ?: value.charset,
                mimeType = bufferedAttachment.metaData?.mimeType ?: value.mimeType)

        // Copying the source creation time lets updateContent recognise this attachment on a later
        // import, since its check compares created values for equality.
        attachment.created = value.created
        attachment.author = author
        return attachment
    }

    private fun createIllegalContainerException() =
            IllegalArgumentException("Unknown descendant of ${XdProjectDocument::class.java.name}: ${xdDocument.javaClass.name}")
}
