/*
 * Handles enum bundle fields. Elements get no enum-specific configuration, log labels show the
 * name, archived flag and description, and JavaScript objects are converted by the shared enum
 * conversion.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields.XdEnumField
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.youtrack.imports.api.EnumElement
import org.mozilla.javascript.IdScriptableObject

class EnumFieldHandler(fieldName: String) : BundleCustomFieldHandler<EnumElement, XdEnumField, XdEnumFieldsBundle>(fieldName) {

    override fun XdEnumField.configureElement(v: EnumElement, updateInfos: MutableList<UpdateInfo>) = Unit

    override val XdEnumField.hr: String
        get() = "$name (archived=$archived,description=$description)"

    override fun transformFromJsObject(no: IdScriptableObject, path: String): EnumElement {
        return transformEnumFromJs(no, path)
    }
}
