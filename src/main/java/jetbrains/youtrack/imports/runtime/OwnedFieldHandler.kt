/*
 * Maps imported owned-field values onto stored owned-field elements. A script object becomes an
 * OwnedValue holding name, description, archived flag and an optional owner. When an element is
 * configured, its owner is replaced only if the imported owner resolves to a different user.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields.XdOwnedField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.EnumElement
import jetbrains.youtrack.imports.api.OwnedValue
import jetbrains.youtrack.imports.api.User
import org.mozilla.javascript.IdScriptableObject

class OwnedFieldHandler(fieldName: String) : BundleCustomFieldHandler<OwnedValue, XdOwnedField, XdOwnedFieldBundle>(fieldName) {
    override fun XdOwnedField.configureElement(v: OwnedValue, updateInfos: MutableList<UpdateInfo>) {
        // A missing owner, or one that processUser resolves to null, leaves the stored owner as it
        // is, so this method never clears an owner.
        val user: XdUser? = v.owner?.let { processUser(it) }
        if (user != null && this.owner != user) {
            // The change is recorded before the assignment so that the old owner is read before it
            // is overwritten.
            updateInfos.add(UpdateInfo("owner", this.owner.toString(), user.toString()))
            this.owner = user
        }
    }

    override fun XdOwnedField.getHr(): String = "$name (archived=$archived,owner=${owner?.login},description=$description)"

    override fun transformFromJsObject(no: IdScriptableObject, path: String): OwnedValue {
        val value: EnumElement = transformEnumFromJs(no, path)
        return OwnedValue(value.name, value.description, value.archived, no.get("owner").transformOptionalUser(path + ".owner"))
    }

    /**
     * Yields at most one user, the owner, or an empty list when there is none.
     */
    override fun extractUsers(value: OwnedValue): Iterable<User> = value.owner?.let { listOf(it) } ?: emptyList()
}
