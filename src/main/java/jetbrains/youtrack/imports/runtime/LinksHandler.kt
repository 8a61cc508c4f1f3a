/*
 * Turns the script-side links of an imported issue into link event handlers. transformFromJs
 * converts each JavaScript link, and processValues keeps its type, direction and other end.
 * setValuesToDocument records the document with its creation time and reporter. Both event
 * builders emit one StubIssueLinkEventHandler per stored link. processValues must run first,
 * because linkedIssues is lateinit and reading it earlier throws.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.DocumentLink
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import org.mozilla.javascript.IdScriptableObject
import org.mozilla.javascript.Scriptable

class LinksHandler : FieldHandler<DocumentLink>("links") {
    private data class LinkInfo(val typeName: String, val outbound: Boolean, val otherEnd: DocumentInfo)

    private lateinit var linkedIssues: Iterable<LinkInfo>
    private lateinit var issueInfo: DInfo

    override fun transformFromJs(no: Any, path: String): DocumentLink {
        val documentLink: IdScriptableObject = no as IdScriptableObject
        val targetObject: Any = getRequiredProperty(no, "$path.target", "string|object", String::class.java, Scriptable::class.java)
        val linkName = requiredString(documentLink, "$path.linkName")
        return when (targetObject) {
            is String -> {
                // A plain string target is used as both the id and the key of the linked document.
                DocumentLink(linkName, DocumentInfo(targetObject, targetObject))
            }
            is Scriptable -> {
                DocumentLink(linkName, targetObject.toDocumentInfo("$path.target"))
            }
            else -> {
                // Only String or Scriptable is requested above, so reaching this branch is treated
                // as an internal error.
                throw IllegalStateException("Object of unknown type returned from getRequiredProperty")
            }
        }
    }

    override fun processValues(values: Iterable<DocumentLink>, project: XdProject) {
        linkedIssues = values.map {
            val link = it as DocumentLink
            // The link name yields both the link type and whether this issue is the outbound end.
            val tl = link.linkName.toDirectedLink()
            LinkInfo(tl.type.name, tl.outbound, link.target)
        }
    }

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        issueInfo = DInfo(document, document.created, document.reporter)
    }


    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> {
        // Throws ClassCastException if the other handler is not a LinksHandler; its links, not
        // this handler's, become the events, stamped with the given author and timestamp.
        addedValuesHandler as LinksHandler
        return addedValuesHandler.linkedIssues.map { linkedIssue ->
            StubIssueLinkEventHandler(fieldName, timestamp, author, null, document, linkedIssue.typeName, linkedIssue.outbound, false, linkedIssue.otherEnd.id)
        }
    }

    override fun createEventFromFieldHandlers(): Iterable<EventHandler>? {
        // Without an earlier setValuesToDocument call, there is no document, creation time or
        // reporter for the events, so none are created.
        if (!::issueInfo.isInitialized) {
            logger.warn { "issueInfo has not been initialized" }
            return null
        }
        return linkedIssues.map { linkedIssue ->
            StubIssueLinkEventHandler(fieldName, issueInfo.created, null, issueInfo.reporter, issueInfo.document, linkedIssue.typeName, linkedIssue.outbound, false, linkedIssue.otherEnd.id)
        }
    }
}
