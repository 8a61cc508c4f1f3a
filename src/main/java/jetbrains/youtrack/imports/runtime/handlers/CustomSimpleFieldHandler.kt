/*
 * Builds the field change event for simple-typed custom fields: it looks up the document's project
 * field inside a transaction and sends the first converted value of this handler and of the other
 * handler to a single-value event handler.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.SingleFieldEventHandler

abstract class CustomSimpleFieldHandler<T>(fieldId: String, type: FieldType) :
  SimpleFieldHandler<T>(fieldId, type) {

  override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long,
                      addedValuesHandler: FieldHandler<*>
  ): List<EventHandler> {
    // The other handler must be a CustomSimpleFieldHandler, or the cast fails; an empty value list
    // on either side becomes null.
    val that = addedValuesHandler as CustomSimpleFieldHandler<*>
    val projectCustomField = transactional { findField(document.project) }

    return listOf(SingleFieldEventHandler(path, timestamp, author, null, document,
      projectCustomField,
      convertedValues.firstOrNull(), that.convertedValues.firstOrNull()))
  }


}
