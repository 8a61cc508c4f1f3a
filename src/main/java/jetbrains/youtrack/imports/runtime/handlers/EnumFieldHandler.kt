/*
 * Turns a script object into an EnumElement for enum bundle fields and supplies the import binder
 * used for enum elements.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.youtrack.imports.api.EnumElement
import jetbrains.youtrack.imports.runtime.ImportBinderXdEnumElement
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.requiredOptionalNullableString
import jetbrains.youtrack.scripts.persistent.string

import org.graalvm.polyglot.Value

internal class EnumFieldHandler(fieldId: String) : BundleCustomFieldHandler<EnumElement, XdEnumField, XdEnumFieldsBundle>(fieldId) {

  override fun transformFromJsObject(no: Value, path: String): EnumElement {
    // The name is read from the name or value property; when both are missing it becomes "", and
    // the id then falls back to that same name.
    val value = requiredOptionalNullableString(no, "$path.name", "$path.value") ?: ""
    return EnumElement(
      value,
      no.id(path) ?: value,
      string(no, "$path.description"),
        getBooleanProperty(no, "$path.archived") ?: false)
  }

  /**
   * Each call builds a new binder tied to the given project field.
   */
  override fun createImportBinder(field: XdProjectCustomField) = ImportBinderXdEnumElement(field)
}
