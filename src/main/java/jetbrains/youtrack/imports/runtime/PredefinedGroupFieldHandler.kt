/*
 * Resolves incoming groups to existing groups by name.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.UserGroup

abstract class PredefinedGroupFieldHandler(fieldName: String) : GroupFieldHandler(fieldName) {
    override fun processValues(values: Iterable<UserGroup>, project: XdProject) {
        // Each group must already exist, because findGroup throws IllegalStateException when one
        // is missing.
        convertedValues = values.map { findGroup(it) }
    }
}
