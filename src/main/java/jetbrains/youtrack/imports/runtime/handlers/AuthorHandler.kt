/*
 * Makes the first converted author the document's reporter and records the document and its
 * creation time for a later creation event. createEventFromFieldHandlers returns null until
 * setValuesToDocument has set created. Requests to replay this field from history are rejected.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.HistoryItem
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.AddEntityEventHandler
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.TimeInterval

class AuthorHandler : PredefinedUserFieldHandler("author") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        // first() throws NoSuchElementException when no author was converted. For issues, the
        // project's visibility policy is re-applied after the reporter changes, and updatedBy is
        // set only for new documents.
        val reporter = convertedValues.first()
        document.reporter = reporter
        if (document is XdIssue) {
            document.project.visibilityPolicy.applyVisibility(document)
        }
        if (isDocumentNew) {
            document.updatedBy = reporter
        }
        this.document = document
        this.created = document.created
    }

    private var created: Long? = null
    lateinit var document: XdProjectDocument

    override fun createEventFromFieldHandlers(path: String, info: DocumentInfo, isDocumentNew: Boolean): List<EventHandler>? {
        // A creation-time history item is built. For an existing document it is dropped when
        // TimeInterval reports it outside the window. Otherwise one container-creation event is
        // emitted with the reporter as its author.
        return created?.let { created ->
            val item = HistoryItem(null, null, created, emptyMap())
            (if (isDocumentNew || !TimeInterval.fallsOut(info, item)) item else null)?.let { item ->
                listOf(
                    AddEntityEventHandler(
                        path,
                        item.timestamp,
                        null,
                        convertedValues.first(),
                        document,
                        isContainerCreation = true
                    )
                )
            }
        }
    }

    override fun asEventHandlers(
        path: String,
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): List<EventHandler> {
        throw UnsupportedOperationException("Field $fieldId is not supported in history")
    }
}
