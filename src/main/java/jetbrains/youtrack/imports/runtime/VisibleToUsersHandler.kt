/*
 * Adds every converted user to a document's permitted users. It reports the old and added users as
 * a single MultiFieldEventHandler. The cast requires addedValuesHandler to be a
 * PredefinedUserFieldHandler, or a ClassCastException follows.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.User
import kotlinx.dnq.query.addAll

class VisibleToUsersHandler : PredefinedUserFieldHandler("visibleToUsers") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        document.permittedUser.addAll(convertedValues)
    }

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> =
            listOf(MultiFieldEventHandler(timestamp, author, null, document, fieldName,
                    convertedValues, (addedValuesHandler as PredefinedUserFieldHandler).convertedValues))
}
