/*
 * Resolves imported user groups to existing database groups and reports a change of a predefined
 * group field as one link event. asEventHandlers reads the convertedValues that processValues
 * fills, so processValues must run first on both handlers involved: the receiver's groups become
 * the removed side of the event and the argument's groups the added side.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.ImportFinderXdUserGroup
import jetbrains.youtrack.imports.runtime.LinkEventHandler

abstract class PredefinedGroupFieldHandler(fieldId: String) : GroupFieldHandler(fieldId) {
    override fun processValues(values: Iterable<UserGroup>, project: XdProject) {
        convertedValues = values.map { ImportFinderXdUserGroup.findGroup(it) }
    }

    override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        val that = addedValuesHandler as VisibleToGroupsHandler
        return listOf(LinkEventHandler(path, timestamp, author, document = document, linkName = getDbLinkName(), addedValues = that.convertedValues, removedValues = convertedValues))
    }

    /**
     * Subclasses override this when the stored link name differs from the field id.
     */
    protected open fun getDbLinkName(): String = fieldId
}
