/*
 * Writes the imported updatedBy user to the document and rejects the field in history replay.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler

class UpdaterHandler : PredefinedUserFieldHandler("updatedBy") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        // first() throws NoSuchElementException when no user was converted; values after the first
        // are ignored.
        document.updatedBy = convertedValues.first()
    }

    /**
     * Any history entry for this field fails with UnsupportedOperationException.
     */
    override fun asEventHandlers(
        path: String,
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): List<EventHandler> =
        throw UnsupportedOperationException("Field $fieldId is not supported in history")
}
