/*
 * Handles custom fields whose values are user groups. Script objects become UserGroup values, and
 * processing resolves each one to a persistent group through findGroup, one per input in input
 * order. convertedValues is lateinit and assigned only in processValues, so reading it earlier
 * throws.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.imports.api.UserGroup

import org.mozilla.javascript.IdScriptableObject

open class GroupFieldHandler(fieldName: String) : CustomFieldHandler(fieldName) {
    override lateinit var convertedValues: Iterable<XdUserGroup>

    override fun processValues(values: Iterable<UserGroup>, project: XdProject) {
        super.processValues(values, project)
        convertedValues = values.map { findGroup(it) }
    }

    override fun transformFromJsObject(no: IdScriptableObject, path: String) = transformGroupFromJs(no, path)

    override fun extractGroups(value: UserGroup) = listOf(value)
}
