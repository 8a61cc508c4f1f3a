/*
 * Handles import of a custom field that holds user groups: processValues runs the base processing,
 * then maps each imported group to a persistent group through the finder, while JS values are
 * converted by transformGroupFromJs.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.runtime.ImportFinderXdUserGroup

import org.graalvm.polyglot.Value

open class GroupFieldHandler(fieldId: String) : CustomFieldHandler<UserGroup, XdUserGroup>(fieldId) {

    internal override lateinit var convertedValues: Iterable<XdUserGroup>

    override fun processValues(values: Iterable<UserGroup>, project: XdProject) {
        super.processValues(values, project)
        // Set only here, so reading the lateinit convertedValues before processValues has run
        // throws.
        convertedValues = values.map {
            ImportFinderXdUserGroup.findGroup(it)
        }
    }

    override fun transformFromJsObject(no: Value, path: String): UserGroup {
        return transformGroupFromJs(no, path)
    }

    override fun extractGroups(value: UserGroup): List<UserGroup> = listOf(value)
}
