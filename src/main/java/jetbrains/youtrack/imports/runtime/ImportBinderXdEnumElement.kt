/*
 * Adapts the generic bundle-element binder to enum custom field values, supplying only the entity
 * type, log formatting and an element configuration hook that does nothing.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.youtrack.imports.api.EnumElement

internal class ImportBinderXdEnumElement(field: XdProjectCustomField) :
    ImportBinderXdBundleElement<EnumElement, XdEnumField, XdEnumFieldsBundle>(field) {

    /**
     * Enum values have no settings to apply here, so nothing is changed and no update info is
     * added.
     */
    override fun XdEnumField.configureElement(element: EnumElement, updateInfos: MutableList<UpdateInfo>) {}

    override val elementEntityType: String
        get() = XdEnumField.entityType

    override val XdEnumField.info: String
        get() = "[Enum id:$xdId, name:$name]"

    override val EnumElement.hr: String
        get() = "{Enum id:$id name:$name}"

}
