/*
 * Resolves imported users to existing XdUser entities for a user custom field, and adds each
 * resolved user to the field's bundle when it is missing. The base processValues runs first, then
 * this class replaces convertedValues with the resolved users.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdUserProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.ImportFinderXdUser

import org.graalvm.polyglot.Value

open class UserFieldHandler(fieldId: String) : CustomFieldHandler<User, XdUser>(fieldId) {
    /**
     * Final so subclasses cannot replace the resolved-user list that processValues assigns.
     */
    final override lateinit var convertedValues: Iterable<XdUser>

    override fun processValues(values: Iterable<User>, project: XdProject) {
        super.processValues(values, project)
        convertedValues = values.map { apiUser ->
            val user = ImportFinderXdUser.findUser(apiUser)
            // The field is looked up again for every user, and a field that is not a user project
            // field gets no bundle update.
            val field = findField(project)
            if (field is XdUserProjectCustomField) {
                val bundle = field.bundle
                // Membership is checked by login; a user who is absent is added to individuals so
                // the value is a valid element of the field.
                if (bundle.findElement(user.login) == null) {
                    //add the user to the field's bundle if it isn't there yet
                    bundle.individuals.add(user)
                }
            }
            user
        }
    }


    override fun transformFromJsObject(value: Value, path: String): User {
        // Object values must describe a user; absence is not allowed here.
        return transformRequiredUser(value, path)
    }

    override fun extractUsers(value: User): List<User> = listOf(value)
}
