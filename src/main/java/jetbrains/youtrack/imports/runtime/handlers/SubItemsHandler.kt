/*
 * Base handler for sub-items attached to a document, such as entries with their own author and
 * timestamps. processValues stores the imported items, setValuesToDocument turns them into
 * entities through setValueToDocument, and createEventFromFieldHandlers then builds one add event
 * per stored entity. The Value helpers give subclasses shared defaults for id, author and time
 * fields.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DUMB_ID
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.IMPORT_USER
import jetbrains.youtrack.imports.api.SubItem
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.TimeInterval
import jetbrains.youtrack.scripts.persistent.string
import kotlinx.dnq.XdEntity
import org.graalvm.polyglot.Value

@Suppress("LeakingThis")
abstract class SubItemsHandler<T : SubItem, E : XdEntity>(id: String) : FieldHandler<T>(id) {
    lateinit var values: List<T>
    /**
     * Filled by setValuesToDocument and read by createEventFromFieldHandlers, so that call must
     * come first.
     */
    lateinit var convertedValues: List<E?>
    override fun processValues(values: Iterable<T>, project: XdProject) {
        this.values = values.toList()
    }

    override fun extractUsers(value: T): Iterable<User> {
        // A set, so an item whose author and updater are the same user reports that user once.
        return setOf(value.author, value.updatedBy)
    }

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        convertedValues = values
            .filterNot {
                // For an existing document, items that TimeInterval.fallsOut marks are skipped; a
                // new document keeps every item.
                !isDocumentNew && TimeInterval.fallsOut(it)
            }
            .map {
                setValueToDocument(fieldHr, document, it)

            }
    }

    /**
     * Returns null when no entity is made; that null stays in convertedValues and gets no event.
     */
    internal abstract fun setValueToDocument(fieldHr: String, document: XdProjectDocument, value: T): E?

    internal fun Value.id(path: String) = string("$path.id") ?: DUMB_ID

    /**
     * A missing author becomes IMPORT_USER, while updatedBy stays null when absent.
     */
    internal fun Value.author(path: String) = transformOptionalUser(getMember("author"), "$path.author") ?: IMPORT_USER

    /**
     * A missing created time defaults to the current clock, whereas updated stays null.
     */
    internal fun Value.created(path: String) =
        string("$path.created")?.let { parseTimeStamp("$path.created", it) } ?: System.currentTimeMillis()

    internal fun Value.updatedBy(path: String) = transformOptionalUser(getMember("updatedBy"), "$path.updatedBy")

    internal fun Value.updated(path: String) = string("$path.updated")?.let { parseTimeStamp("$path.updated", it) }

    override fun createEventFromFieldHandlers(path: String, info: DocumentInfo, isDocumentNew: Boolean): List<EventHandler>? {
        // Returns null, not an empty list, when nothing was converted or every entity was null.
        if (convertedValues.isEmpty()) return null
        return convertedValues
            .filterNotNull()
            .map { createAddEventHandler(path, it) }
            .takeIf { it.isNotEmpty() }
    }

    abstract fun createAddEventHandler(path: String, xdSubItem: E): EventHandler

    /**
     * Sub-items make their events through createEventFromFieldHandlers, so this path adds none.
     */
    override fun asEventHandlers(
        path: String,
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ) =
        emptyList<EventHandler>()
}
