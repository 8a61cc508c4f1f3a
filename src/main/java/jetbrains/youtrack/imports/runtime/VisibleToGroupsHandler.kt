/*
 * Adds every converted group to a document's permitted groups. It reports the old and added groups
 * as a single MultiFieldEventHandler. The cast requires addedValuesHandler to be a
 * VisibleToGroupsHandler; any other handler raises ClassCastException.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.User
import kotlinx.dnq.query.addAll

class VisibleToGroupsHandler : PredefinedGroupFieldHandler("visibleToGroups") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        document.permittedGroup.addAll(convertedValues)
    }

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> =
            listOf(MultiFieldEventHandler(timestamp, author, null, document, fieldName,
                    convertedValues, (addedValuesHandler as VisibleToGroupsHandler).convertedValues))
}
