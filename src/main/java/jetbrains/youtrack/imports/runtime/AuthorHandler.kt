/*
 * Sets an imported author as a project document's reporter, and as updatedBy when the document is
 * new, then turns that assignment into one add-entity event stamped with the document's creation
 * time. setValuesToDocument must run first, because it fills both document and created.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User
import kotlinx.dnq.XdEntity

class AuthorHandler : PredefinedUserFieldHandler("author") {

    private var created: Long? = null
    lateinit var document: XdProjectDocument

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        // first() throws if no value was converted.
        val user: XdUser = convertedValues.first()
        document.apply {
            reporter = user
            if (isNew) {
                updatedBy = user
            }
        }
        this.document = document
        created = document.created
    }

    override fun createEventFromFieldHandlers(): Iterable<EventHandler>? {
        // Null until setValuesToDocument has run, or when the document has no creation time. The
        // lateinit document is read only after created is set.
        return created?.let {
            listOf(AddEntityEventHandler(fieldName, it, xdAuthor = convertedValues.first(), target = document as XdEntity))
        }
    }

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long,
                                 addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> {
        // The author event comes from createEventFromFieldHandlers, so no per-value handlers are
        // produced here.
        return emptyList()
    }
}
