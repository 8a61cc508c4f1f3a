/*
 * Imports a document's attachments in two phases. prepareData downloads the content of each
 * attachment inside the import time interval into a temp file, recording the byte count and any
 * download metadata in the files map. setValueToDocument then looks up that prepared file, so it
 * must run afterwards for the same attachment. It either creates a new attachment or updates the
 * one already matched by external id, then sets size, update time and visibility. transformFromJs
 * builds Attachment values from script objects, and asEventHandlers turns attachments missing from
 * the added handler into removal events.
 */
package jetbrains.youtrack.imports.runtime

import java.io.File
import jetbrains.youtrack.article.persistent.attachments
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.imports.api.AttachmentMetaData
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.persistence.findManyByExternalIdForCurrentIntegration
import jetbrains.youtrack.imports.persistence.setExternalId
import jetbrains.youtrack.persistent.XdBaseAttachment
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import jetbrains.youtrack.workflow.api.addAttachment
import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.intersect
import org.apache.commons.io.IOUtils
import org.apache.commons.io.input.CountingInputStream
import org.mozilla.javascript.IdScriptableObject
import org.mozilla.javascript.Scriptable

class AttachmentsHandler : SubItemsHandler<Attachment, XdBaseAttachment>("attachments") {

    /**
     * Assigned only in prepareData; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var files: Map<Attachment, FileWithSize>

    // Downloads the content of every attachment inside the time interval into a temp file
    override fun prepareData(project: ProjectInfo, document: DocumentInfo) {
        // Attachments for which TimeInterval.fallsOut is true get no temp file; with toMap, equal
        // attachments keep only the last entry.
        files = values.filter { !TimeInterval.fallsOut(it) }.map { attach ->
            val tempFile = importContext.createTempFile(attach.fileName, null)
            val contentWithMetadata = client.getAttachmentContent(project, document, attach)
            // Counting bytes while copying gives the stored size without reading the file again.
            val countingStream = CountingInputStream(contentWithMetadata.data)
            // use closes both streams even if the copy fails, and byteCount is still readable
            // after close.
            countingStream.use { input -> tempFile.outputStream().use { IOUtils.copy(input, it) } }
            attach to FileWithSize(tempFile, countingStream.byteCount, contentWithMetadata.metadata)
        }.toMap()
    }

    override fun setValueToDocument(
        fieldHr: String,
        document: XdProjectDocument,
        attachment: Attachment
    ): XdBaseAttachment {
        // Matching by external id within the current integration makes a re-import update rather
        // than duplicate; only issues and articles are accepted.
        val existingAttachment: XdBaseAttachment? = when (document) {
            is XdIssue -> document.attachments.findManyByExternalIdForCurrentIntegration(attachment.id).firstOrNull()
            is XdArticle -> document.attachments.findManyByExternalIdForCurrentIntegration(attachment.id).firstOrNull()
            else -> throw IllegalArgumentException("Unknown descendant of ${XdProjectDocument::class.java.name}: ${document.javaClass.name}")
        }
        // Attachments skipped by the time filter in prepareData have no entry here, so this throws
        // for them.
        val fws = files[attachment]
            ?: throw IllegalArgumentException("No temp file has been created for attachment $attachment")
        val content = fws.file.inputStream()
        val meta = fws.metaData
        // Charset and MIME type from the download metadata take precedence over the declared
        // values, and setting the external id lets the lookup above find this attachment next
        // time.
        val instance = if (existingAttachment == null) {
            val author = attachment.author.findUser()
            document.addAttachment(
                content,
                attachment.fileName,
                meta?.charset ?: attachment.charset,
                meta?.mimeType ?: attachment.mimeType
            ).apply {
                setExternalId(attachment.id)
                created = attachment.created
                this.author = author
            }
        } else {
            // For an existing attachment the declared MIME type is used, not the metadata, and its
            // author and creation time stay unchanged.
            existingAttachment.apply {
                fileName = attachment.fileName
                mimeType = attachment.mimeType
                this.content = content
            }
        }
        instance.size = fws.size
        // Only a strictly later time is stored: created 1000 and updated 1000 leaves updated
        // unset.
        if (attachment.updated > attachment.created) {
            instance.updated = attachment.updated
        }
        // Permitted users and groups are added to the existing sets, never removed; a null list
        // changes nothing.
        attachment.visibleToUsers?.let { users ->
            instance.permittedUser.addAll(users.map {
                it.findUser()
            })
        }
        attachment.visibleToGroups?.let { groups ->
            instance.permittedGroup.addAll(groups.map {
                it.findGroup()
            })
        }
        return instance
    }

    /**
     * Missing updater and update time fall back to the author and creation time, and a missing
     * MIME type becomes text/plain.
     */
    override fun transformFromJs(no: Any, path: String) =
        (no as IdScriptableObject).let {
            val author = author(it, path)
            val created = created(it, path)
            val uid = id(it, path)
            Attachment(
                uid,
                requiredString(no as Scriptable, "$path.filename"),
                author,
                created,
                updatedBy(it, path) ?: author,
                updated(it, path) ?: created,
                string(no as Scriptable, "$path.mimeType") ?: "text/plain",
                string(no as Scriptable, "$path.charset"),
                visibleToUsers(no as IdScriptableObject, path),
                visibleToGroups(no as IdScriptableObject, path)
            )
        }

    /**
     * Adding visibility users ensures they are collected for resolution along with the author
     * fields.
     */
    override fun extractUsers(value: Attachment): Iterable<User> =
        super.extractUsers(value) + (value.visibleToUsers ?: emptySet())

    override fun extractGroups(value: Attachment): Iterable<UserGroup> =
        super.extractGroups(value) + (value.visibleToGroups ?: emptySet())

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        addedValuesHandler as AttachmentsHandler
        val existingAttachments = when (document) {
            is XdIssue -> document.attachments
            is XdArticle -> document.attachments
            else -> throw IllegalArgumentException("Unknown descendant of XDProjectDocument: ${document.javaClass.name}")
        }
        // Attachments here but absent from the added handler are removed: with A and B here and
        // only B added, A is searched among the document's attachments, and a miss yields null,
        // which is filtered out.
        return (values - addedValuesHandler.values).map {
            XdIssueAttachment
                .findManyByExternalIdForCurrentIntegration(it.id)
                .intersect(existingAttachments)
                .firstOrNull()
                ?.let { attach ->
                    RemoveEntityEventHandler(timestamp, author, entity = attach)
                }
        }.filterNotNull()
    }

    private data class FileWithSize(val file: File, val size: Long, val metaData: AttachmentMetaData?)
}
