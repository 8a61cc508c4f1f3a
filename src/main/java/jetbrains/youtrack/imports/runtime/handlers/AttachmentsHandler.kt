/*
 * Adds attachments to imported issues and articles: it fetches their content, stores it in
 * temporary files, and then creates the stored attachment entities from those files. prepareData
 * adds the attachments of the document's comments to the handler's values. It then fetches each
 * attachment's content through the client. A successful download is copied to a temp file and
 * recorded in bufferedAttachments, and a failed one is recorded in failedAttachments.
 * setValueToDocument reads those two maps, so prepareData must run first for the same attachments.
 * asEventHandlers compares this handler's values with those of another AttachmentsHandler and
 * emits removal events for attachments that the other one no longer lists.
 */
package jetbrains.youtrack.imports.runtime.handlers

import java.io.FileOutputStream

import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.attachments
import jetbrains.youtrack.core.color.IndexedPallet
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.xdAllUsersGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.imports.api.AttachmentContentWithMetadataImpl
import jetbrains.youtrack.imports.api.Comment
import jetbrains.youtrack.imports.api.DocumentFieldValue
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.ErroneousAttachmentContent
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.ResponseBasedAttachmentContent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.imports.runtime.AddEntityEventHandler
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.ImportBinderXdAttachment
import jetbrains.youtrack.imports.runtime.RemoveEntityEventHandler
import jetbrains.youtrack.imports.runtime.TimeInterval
import jetbrains.youtrack.imports.runtime.client
import jetbrains.youtrack.imports.runtime.importContext
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string

import kotlinx.dnq.query.toSet

import org.apache.commons.io.input.CountingInputStream
import org.graalvm.polyglot.Value

class AttachmentsHandler : SubItemsHandler<Attachment, XdBaseAttachment>("attachments") {
    override fun prepareData(project: ProjectInfo, document: DocumentInfo, isDocumentNew: Boolean) {
        // This holds the document's own attachments before any comment attachments are appended,
        // so duplicates are checked against the document-level ids only.
        val attachments = values

        if (document is Issue) {
            val commentsFieldValues = document.fields?.get("comments")
            if (commentsFieldValues is DocumentFieldValue<*>) {
                // The attachments of every comment are flattened into one list, and a comment
                // whose attachments are null adds nothing. A comment attachment whose id already
                // appears among the document's attachments is skipped, so it is not fetched a
                // second time.
                val commentAttachments = commentsFieldValues.values
                    .flatMap { (it as Comment).attachments ?: emptyList() }
                val existingAttachmentIds = attachments.map { it.id }.toSet()
                values += commentAttachments.filter { it.id !in existingAttachmentIds }
            }
        } else if (document is Article) {
            val commentsFieldValues = document.fields?.get("comments")
            if (commentsFieldValues is DocumentFieldValue<*>) {
                // Articles merge comment attachments in the same way as issues.
                val commentAttachments = commentsFieldValues.values
                    .flatMap { (it as Comment).attachments ?: emptyList() }
                val existingAttachmentIds = attachments.map { it.id }.toSet()
                values += commentAttachments.filter { it.id !in existingAttachmentIds }
            }
        }

        // For an existing document, attachments that TimeInterval.fallsOut reports as outside the
        // import window are not fetched. For a new document every attachment is fetched.
        values
            .filter { isDocumentNew || !TimeInterval.fallsOut(it) }
            .forEach { attachment ->
                when (val content = client.getAttachmentContent(project, document, attachment)) {
                    is AttachmentContentWithMetadataImpl, is ResponseBasedAttachmentContent -> {
                        // Content is buffered to a temp file; its size is counted while copying
                        val tempFile = importContext.createTempFile("import", null)
                        // The counting wrapper tallies bytes as copyTo reads them, so byteCount
                        // after the copy equals the temp file's length; for example, a 2048-byte
                        // response gives a size of 2048. The use blocks close both the input and
                        // the file stream.
                        val countingStream = CountingInputStream(content.data)
                        countingStream.use { input -> FileOutputStream(tempFile).use { input.copyTo(it) } }
                        bufferedAttachments[attachment] =
                            AttachmentData(
                                tempFile,
                                countingStream.byteCount,
                                content.metadata
                            )
                    }
                    is ErroneousAttachmentContent -> failedAttachments.add(attachment)
                }
            }
    }

    override fun setValueToDocument(fieldHr: String, document: XdProjectDocument, value: Attachment): XdBaseAttachment? {
        // A buffered attachment is found or created from its temp file, size and metadata. A
        // failed one leads to the issue being tagged and returns null, so no entity is made. Any
        // other attachment is rejected with an exception.
        val attachmentData = bufferedAttachments[value]
        return if (attachmentData != null) {
            ImportBinderXdAttachment(document, attachmentData)
                .findOrCreateXdEntity(value)
        } else if (failedAttachments.contains(value)) {
            processFailedAttachment(document)
        } else {
            throw IllegalArgumentException("Neither temp file nor error code found for attachment $value")
        }
    }

    /**
     * Both collections are filled only by prepareData and are keyed by Attachment equality.
     */
    private val bufferedAttachments = HashMap<Attachment, AttachmentData>()
    private val failedAttachments = HashSet<Attachment>()

    companion object {
        const val MISSING_ATTACHMENT_TAG_NAME = "missingAttachment"
    }

    /**
     * Only issues are tagged; articles get nothing. The method always returns null.
     */
    private fun processFailedAttachment(document: XdProjectDocument): XdBaseAttachment? {
        if (document is XdIssue) {
            // The tag owner is the project leader if the leader holds CREATE_WATCH_FOLDER
            // permission; otherwise it is XdImportUser.get().
            val authorizedUserWithFallback = document.project.run {
                val leader = leader
                if (security.hasPermission(leader, Permission.CREATE_WATCH_FOLDER)) {
                    leader
                } else {
                    null
                }
            } ?: XdImportUser.get()
            // An existing tag of this name owned by that user is reused. Otherwise a new one is
            // created that the all-users group can read and update, coloured with palette entry
            // C20.
            val missingAttachmentTag = XdIssueTag.find(authorizedUserWithFallback, MISSING_ATTACHMENT_TAG_NAME)
                ?: XdIssueTag.new {
                    this.owner = authorizedUserWithFallback
                    this.name = MISSING_ATTACHMENT_TAG_NAME
                    permittedReadUserGroups.add(xdAllUsersGroup)
                    permittedUpdateUserGroups.add(xdAllUsersGroup)
                    cssClass = IndexedPallet.C20.index
                }
            missingAttachmentTag.tagIssue(document)
        }
        return null
    }

    /**
     * The filename is required. A missing updatedBy falls back to the author, a missing updated
     * time to the created time, and a missing mimeType to text/plain.
     */
    override fun transformFromJs(no: Any, path: String): Attachment {
        no as Value
        val author = no.author(path)
        val created = no.created(path)

        return Attachment(
            id = no.id(path),
            fileName = no.requiredString("${path}.filename"),
            author = author,
            created = created,
            updatedBy = no.updatedBy(path) ?: author,
            updated = no.updated(path) ?: created,
            mimeType = no.string("$path.mimeType") ?: "text/plain",
            charset = no.string("$path.charset"),
            contentUrl = no.string("$path.contentUrl"),
            visibleToUsers = no.visibleToUsers(path),
            visibleToGroups = no.visibleToGroups(path),
            defaultVisibility = no.getDefaultVisibility()
        )
    }

    /**
     * Users and groups from the attachment's visibility lists are added to those of the base
     * handler, and a null list adds none.
     */
    override fun extractUsers(value: Attachment): Iterable<User> =
        super.extractUsers(value) + (value.visibleToUsers ?: emptySet())

    override fun extractGroups(value: Attachment): Iterable<UserGroup> =
        super.extractGroups(value) + (value.visibleToGroups ?: emptySet())

    /**
     * The event takes its time and author from the stored entity rather than from the import data.
     */
    override fun createAddEventHandler(path: String, xdSubItem: XdBaseAttachment): EventHandler =
        AddEntityEventHandler(path, xdSubItem.created, null, xdSubItem.author, xdSubItem)

    override fun asEventHandlers(
        path: String,
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): List<EventHandler> {
        // Passing a handler of another type throws ClassCastException here.
        val attachmentFieldHandler = addedValuesHandler as AttachmentsHandler

        val existingAttachmentEntities = when (document) {
            is XdIssue -> document.attachments.toSet()
            is XdArticle -> document.attachments.toSet()
            else -> throw IllegalArgumentException("Unknown descendant of XDProjectDocument: ${document.javaClass.name}")
        }

        // Example: if this handler holds a, b and c and the added handler holds b, the foreign
        // attachments are a and c. If only a's entity is attached to this document, the result is
        // a single removal event with id a-del.
        val foreignAttachments = this.values - attachmentFieldHandler.values.toSet()
        return foreignAttachments.mapNotNull { foreignAttachment ->
            (if (document is XdArticle) XdArticleAttachment.findByExternalId(foreignAttachment.id) else XdIssueAttachment.findByExternalId(foreignAttachment.id))?.takeIf {
                existingAttachmentEntities.contains(it)
            }?.let {
                RemoveEntityEventHandler(foreignAttachment.id + "-del", timestamp, author, null, it)
            }
        }
    }
}
