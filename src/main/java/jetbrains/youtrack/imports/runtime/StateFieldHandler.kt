/*
 * Handles state bundle elements during import. Script objects become State records whose resolved
 * flag defaults to false when absent. When an existing element is configured, only a changed
 * resolved flag is written and recorded as an update.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.youtrack.imports.api.State
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import org.mozilla.javascript.IdScriptableObject

class StateFieldHandler(fieldName: String)
    : BundleCustomFieldHandler<State, XdState, XdStatesBundle>(fieldName) {

    override fun XdState.configureElement(v: State, updateInfos: MutableList<UpdateInfo>) {
        val newValue = v.isResolved
        val oldValue = isResolved
        if (oldValue != newValue) {
            // Records the property name with the old and new values as strings, for example
            // isResolved from false to true, before applying the change.
            updateInfos += UpdateInfo(XdState::isResolved.name, oldValue.toString(), newValue.toString())
            isResolved = newValue
        }
    }

    override val XdState.hr: String
        get() = "$name (archived=$archived,description=$description,isResolved=$isResolved)"

    override fun transformFromJsObject(no: IdScriptableObject, path: String): State {
        val element = transformEnumFromJs(no, path)
        val name = element.name
        val description = element.description
        val archived = element.archived
        // Null here means the property was absent, and the next line turns it into false.
        val booleanProperty = no.getBooleanProperty("$path.isResolved")
        return State(name, description, archived, booleanProperty ?: false)
    }


}
