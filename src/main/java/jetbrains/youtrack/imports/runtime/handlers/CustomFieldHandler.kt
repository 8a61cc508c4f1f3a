/*
 * Base for import handlers that write imported values into a project custom field. processValues
 * finds the project field, by external id and then by external name, and records whether it holds
 * several values. It also lets the field be empty and gives it a null-value text when it has none.
 * setValuesToDocument writes convertedValues through the field prototype, and asEventHandlers
 * builds one change event from this handler's values and another handler's. The multi flag is set
 * only in processValues, so events are single-valued unless processValues ran first on the same
 * instance.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.MultiFieldEventHandler
import jetbrains.youtrack.imports.runtime.SingleFieldEventHandler
import jetbrains.youtrack.imports.runtime.importPersistenceLogger
import jetbrains.youtrack.imports.runtime.schema

import org.graalvm.polyglot.Value

abstract class CustomFieldHandler<V : FieldValue, T>(fieldId: String) : FieldHandler<V>(fieldId) {

  /**
   * Copied from XdProjectCustomField.isMulti in processValues; while false, asEventHandlers keeps
   * only the first converted value.
   */
  private var multi = false

  /**
   * Subclasses supply these; they are the values written to the issue and passed to the event
   * handlers.
   */
  internal abstract val convertedValues: Iterable<T>

  override fun processValues(values: Iterable<V>, project: XdProject) {
    val projectField = findField(project)
    multi = projectField.isMulti

    // Evaluated only inside the logger lambdas, so the description is built only when info logging
    // runs.
    fun getHr() = "field ${projectField.prototype.name} in project ${projectField.project.shortName}"

    // A field that requires a value is made optional and the change is logged; an optional field
    // is left as it is.
    if (!projectField.canBeEmpty) {
      projectField.canBeEmpty = true
      importPersistenceLogger.info { "Updated ${getHr()} canBeEmpty: false -> true" }
    }

    // Only a missing text is filled in: a field whose prototype is named Priority gets "No
    // Priority", and any existing text is kept.
    if (projectField.nullValueText == null) {
      val newNullValueText = "No ${projectField.prototype.name}"
      projectField.nullValueText = newNullValueText
      importPersistenceLogger.info { "Updated ${getHr()} null value text:  null -> $newNullValueText" }
    }
  }

  /**
   * fieldId is tried first as an external id and then as an external name; if neither matches, an
   * exception is thrown with fieldId filling both the {0} and {2} placeholders.
   */
  internal fun findField(project: XdProject): XdProjectCustomField {
    return schema.findFieldByExternalId(project, fieldId)
      ?: schema.findFieldByExternalName(project, fieldId)
      ?: throw createException(null, "CustomFieldHandlers.No_field_{0}_exists_in_project_{1}_External_field_name_is_{2}",
        fieldId, project.shortName, fieldId
      )
  }

  internal abstract fun transformFromJsObject(no: Value, path: String): V

  override fun transformFromJs(no: Any, path: String): V {
    // Callers must pass a polyglot Value; any other object fails the cast.
    return transformFromJsObject(no as Value, path)
  }

  override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
    // The document must be an XdIssue, or the cast fails; the field is looked up again in the
    // document's own project.
    findField(document.project).prototype.setValues(document as XdIssue, convertedValues)
  }

  override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long,
                      addedValuesHandler: FieldHandler<*>
  ): List<EventHandler> {
    // The other handler must also be a CustomFieldHandler; its values are passed after this
    // handler's values.
    val that = addedValuesHandler as CustomFieldHandler<*, *>
    // The lookup reads persistent schema, so it runs inside a transaction.
    val projectCustomField = transactional { findField(document.project) }

    return listOf(
      if (multi) {
        MultiFieldEventHandler(path, timestamp, author, null, document,
          projectCustomField,
          convertedValues, that.convertedValues)
      } else {
        // With no converted values, firstOrNull passes null for that side.
        SingleFieldEventHandler(path, timestamp, author, null, document,
          projectCustomField,
          convertedValues.firstOrNull(), that.convertedValues.firstOrNull())
      }
    )
  }


}
