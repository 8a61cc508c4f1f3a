/*
 * Builds State values for state-bundle fields from imported script objects and supplies the binder
 * that links them to project custom fields.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.youtrack.imports.api.State
import jetbrains.youtrack.imports.runtime.ImportBinderXdState
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.requiredOptionalNullableString
import jetbrains.youtrack.scripts.persistent.string
import org.graalvm.polyglot.Value

class StateFieldHandler(fieldId: String) : BundleCustomFieldHandler<State, XdState, XdStatesBundle>(fieldId) {

    override fun transformFromJsObject(no: Value, path: String): State {
        // Name comes from "name" or "value" and falls back to an empty string, so the result
        // always has a non-null name.
        val value = no.requiredOptionalNullableString("$path.name", "$path.value") ?: ""
        // Missing id reuses the name and missing archived means false, while isResolved stays null
        // when absent; {name: "Open"} gives State("Open", "Open", null, false, null).
        return State(
            value,
            no.id(path) ?: value,
            no.string("$path.description"),
            no.getBooleanProperty("$path.archived") ?: false,
            no.getBooleanProperty("$path.isResolved")
        )
    }

    override fun createImportBinder(field: XdProjectCustomField) = ImportBinderXdState(field)

}
