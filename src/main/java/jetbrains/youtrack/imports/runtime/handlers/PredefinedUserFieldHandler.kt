/*
 * Resolves imported users to existing database users and reports a change of a predefined user
 * field as a single link event. The removed users come from this handler and the added users from
 * the handler passed in, so processValues must have run on both first.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.ImportFinderXdUser
import jetbrains.youtrack.imports.runtime.LinkEventHandler

abstract class PredefinedUserFieldHandler(id: String) : UserFieldHandler(id) {
    override fun processValues(values: Iterable<User>, project: XdProject) {
        convertedValues = values.map { ImportFinderXdUser.findUser(it) }
    }

    override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        // The added-values handler must itself be a PredefinedUserFieldHandler, or the cast fails;
        // its convertedValues supply the added users.
        val handler = addedValuesHandler as PredefinedUserFieldHandler
        return listOf(LinkEventHandler(path, timestamp, author, document = document, linkName = getDbLinkName(), addedValues = handler.convertedValues, removedValues = convertedValues))
    }

    protected open fun getDbLinkName(): String = fieldId
}
