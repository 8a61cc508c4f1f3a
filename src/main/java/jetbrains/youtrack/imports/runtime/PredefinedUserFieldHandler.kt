/*
 * Resolves incoming users to their stored XdUser counterparts.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.User

abstract class PredefinedUserFieldHandler(fieldName: String) : UserFieldHandler(fieldName) {
    override fun processValues(values: Iterable<User>, project: XdProject) {
        // findUser reads the import users cache, which processUser fills.
        convertedValues = values.map { findUser(it) }
    }
}
