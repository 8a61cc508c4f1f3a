/*
 * Base for handlers of sub-items that carry an id, author, creation and update data. processValues
 * stores the raw items. setValuesToDocument drops items outside TimeInterval and creates one
 * entity per remaining item. createEventFromFieldHandlers pairs each kept item with its entity by
 * position to emit add events. These calls must run in that order, because the later steps read
 * lateinit lists that throw if unset.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DUMB_ID
import jetbrains.youtrack.imports.api.SYSTEM_USER
import jetbrains.youtrack.imports.api.SubItem
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.scripts.persistent.string
import kotlinx.dnq.XdEntity
import org.mozilla.javascript.IdScriptableObject

abstract class SubItemsHandler<T : SubItem, E : XdEntity>(fieldName: String) : FieldHandler<T>(fieldName) {
    lateinit var values: List<T>
    lateinit var convertedValues: List<E>

    override fun processValues(values: Iterable<T>, project: XdProject) {
        this.values = values.toList()
    }

    /**
     * When the author and the updater are equal, the set holds a single user.
     */
    override fun extractUsers(value: T): Iterable<User> = setOf(value.author, value.updatedBy)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        // items outside the import time interval are skipped
        convertedValues = values.filter { !TimeInterval.fallsOut(it) }
                .map { value -> setValueToDocument(fieldHr, document, value) }
    }

    internal abstract fun setValueToDocument(fieldHr: String, document: XdProjectDocument, value: T): E

    internal fun IdScriptableObject.id(path: String): String = string("$path.id")
            ?: DUMB_ID

    internal fun IdScriptableObject.author(path: String): User =
            transformOptionalUser(get("author"), "$path.author") ?: SYSTEM_USER

    /**
     * A missing created string falls back to the current time at conversion.
     */
    internal fun IdScriptableObject.created(path: String): Long =
            string("$path.created")?.let { parseTimeStamp("$path.created", it) }
                    ?: System.currentTimeMillis()

    internal fun IdScriptableObject.updatedBy(path: String): User? =
            transformOptionalUser(get("updatedBy"), "$path.updatedBy")

    internal fun IdScriptableObject.updated(path: String): Long? =
            string("$path.updated")?.let { parseTimeStamp("$path.updated", it) }

    override fun createEventFromFieldHandlers(): Iterable<EventHandler>? {
        // Applies the same filter as setValuesToDocument, so index i matches the i-th entity
        // created there.
        return values.filter { !TimeInterval.fallsOut(it) }.mapIndexed { index, comment ->
            AddEntityEventHandler(comment.created, comment.author, entity = convertedValues[index])
        }
    }

    /**
     * Emits no per-change events; sub-items are reported only through
     * createEventFromFieldHandlers.
     */
    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> = emptyList<EventHandler>()
}
