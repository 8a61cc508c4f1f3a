/*
 * Resolves imported user values into persistent users for a project field and, when that field is
 * a user field, adds each resolved user to the field's bundle if it is not already there. Read
 * convertedValues only after processValues has run, because that lateinit property is assigned
 * only there.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User
import org.mozilla.javascript.IdScriptableObject

open class UserFieldHandler(fieldName: String) : CustomFieldHandler<User>(fieldName) {
    override lateinit var convertedValues: Iterable<XdUser>

    override fun processValues(values: Iterable<Any>, project: XdProject) {
        super.processValues(values, project)
        // Each value is cast to User and resolved with findUser. The field lookup repeats for
        // every value, and the resolved user, not the bundle change, becomes the converted value.
        convertedValues = values.map {
            val user = findUser(it.cast<User>())
            val field = findField(project)
            if (field is XdUserProjectCustomField) {
                // the user has to be in the field's bundle to be a valid value
                val bundle = field.bundle
                if (bundle.findElement(user.login) == null) {
                    bundle.aggregatedUsers.add(user)
                }
            }
            user
        }
    }

    override fun transformFromJsObject(no: IdScriptableObject, path: String) = transformUserFromJs(no, path)

    override fun extractUsers(value: User) = listOf(value)
}
