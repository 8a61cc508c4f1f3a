/*
 * Reads owned-field values from script objects and gives the shared bundle custom-field handling
 * its binder and the users to process. Each value yields at most one user, its owner.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.youtrack.imports.api.OwnedValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.ImportBinderXdOwnedField
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.requiredOptionalNullableString
import jetbrains.youtrack.scripts.persistent.string
import org.graalvm.polyglot.Value

class OwnedFieldHandler(fieldId: String) : BundleCustomFieldHandler<OwnedValue, XdOwnedField, XdOwnedFieldBundle>(fieldId) {

  override fun extractUsers(value: OwnedValue): Iterable<User> {
    // A missing owner gives an empty list rather than a list holding null.
    return value.owner?.let { listOf(it) } ?: emptyList()
  }

  override fun createImportBinder(field: XdProjectCustomField): ImportBinderXdOwnedField {
    return ImportBinderXdOwnedField(field)
  }

  override fun transformFromJsObject(no: Value, path: String): OwnedValue {
    // The name is read from either name or value, and null becomes an empty string.
    val value = no.requiredOptionalNullableString(path + ".name", path + ".value") ?: ""
    return OwnedValue(value,
                       no.id(path) ?: value,
                       no.string("$path.description"),
                       no.getBooleanProperty("$path.archived") ?: false,
                       transformOptionalUser(no.getMember("owner"), "$path.owner"))
  }

}
