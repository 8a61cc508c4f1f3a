package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup

abstract class FieldHandler<out V : FieldValue>(val fieldName: String) {
    /**
     * Defaults to no users, so only handlers whose values carry users override this.
     */
    open fun extractUsers(value: @UnsafeVariance V): Iterable<User> = emptyList()

    open fun extractGroups(value: @UnsafeVariance V): Iterable<UserGroup> = emptyList()

    abstract fun transformFromJs(no: Any, path: String): @UnsafeVariance V

    abstract fun processValues(values: Iterable<@UnsafeVariance V>, project: XdProject)

    abstract fun setValuesToDocument(fieldHr: String, document: XdProjectDocument)

    open fun prepareData(project: ProjectInfo, document: DocumentInfo) {}

    /**
     * The added values come through the second handler, while this handler supplies the removed
     * side.
     */
    abstract fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler>

    open fun createEventFromFieldHandlers(): Iterable<EventHandler>? = null
}
