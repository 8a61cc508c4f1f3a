/*
 * Binds imported State values to state elements of a project custom field. configureElement copies
 * only the resolved flag onto the entity and records each change it makes.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdState
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.youtrack.imports.api.State

class ImportBinderXdState(field: XdProjectCustomField) : ImportBinderXdBundleElement<State, XdState, XdStatesBundle>(field) {
    override fun XdState.configureElement(element: State, updateInfos: MutableList<UpdateInfo>) {
        this::isResolved.let {
            // A null isResolved in the import leaves the entity as it is. A differing value is
            // first recorded with its old and new text and then written. For example, false to
            // true records ("isResolved", "false", "true").
            element.isResolved?.let { isResolved ->
                if (it.get() != isResolved) {
                    updateInfos.add(UpdateInfo(it.name, it.get().toString(), isResolved.toString()))
                    it.set(isResolved)
                }
            }
        }
    }

    override val XdState.info get() = "[State id:$xdId, name:$name, isResolved:$isResolved]"
    override val State.hr get() = "{State id:$id name:$name, isResolved:$isResolved}"
    override val elementEntityType get() = XdState.entityType
}
