/*
 * Sets the owner of an owned-field bundle element from imported data and gives log strings for
 * that element and for the imported value; the rest of element binding is inherited from the
 * bundle-element base class.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.youtrack.imports.api.OwnedValue

class ImportBinderXdOwnedField(field: XdProjectCustomField) :
        ImportBinderXdBundleElement<OwnedValue, XdOwnedField, XdOwnedFieldBundle>(field) {

    override fun XdOwnedField.configureElement(element: OwnedValue,
                                               updateInfos: MutableList<UpdateInfo>) {

        val xdOwner = element.owner?.let { ImportFinderXdUser.findUser(it) }
        // An owner that is absent from the import or cannot be resolved leaves the stored owner
        // unchanged; a real change is added to updateInfos, with both sides as toString text,
        // before it is applied.
        if (xdOwner != null) {
            val oldValue = this.owner
            if (oldValue != xdOwner) {
                updateInfos.add(UpdateInfo("owner", oldValue.toString(), xdOwner.toString()))
                this.owner = xdOwner
            }
        }
    }

    override val elementEntityType: String
        get() = XdOwnedField.entityType

    override val XdOwnedField.info: String
        get() = "[Owned id:$xdId, name:${name}, owner:${owner?.login}]"

    override val OwnedValue.hr: String
        get() = "{Owned id:$id name:$name, owner:${owner?.name}}"
}
