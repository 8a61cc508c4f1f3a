/*
 * Writes the first converted user to the document's updatedBy field. Requests for history events
 * throw UnsupportedOperationException.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User

internal class UpdaterHandler : PredefinedUserFieldHandler("updatedBy") {

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        // The cast fails with ClassCastException if the converted value is not an XdUser.
        document.updatedBy = convertedValues.first() as XdUser
    }

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        throw UnsupportedOperationException("Field $fieldName is not supported in history")
    }
}
