package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.runtime.EventHandler

/**
 * Per-field import handler; fieldId is the external id or name of the field.
 */
internal abstract class FieldHandler<V : FieldValue>(val fieldId: String) {

  open fun extractUsers(value: V): Iterable<User> = emptyList()
  open fun extractGroups(value: V): Iterable<UserGroup> = emptyList()

  /**
   * no is the raw script object for this field; path prefixes property names for error reporting.
   */
  abstract fun transformFromJs(no: Any, path: String): V
  abstract fun processValues(values: Iterable<V>, project: XdProject)

  abstract fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean)

  open fun prepareData(project: ProjectInfo, document: DocumentInfo, isDocumentNew: Boolean) {}

  abstract fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long,
                      addedValuesHandler: FieldHandler<*>
  ): List<EventHandler>


  /**
   * Returning null means this handler supplies no events of its own from the document info.
   */
  open fun createEventFromFieldHandlers(path: String, info: DocumentInfo, isDocumentNew: Boolean): List<EventHandler>? {
    return null
  }

}
