/*
 * Builds WorkItem values from script objects and stores them on issues as time-tracking work
 * items. transformFromJs reads the fields and fills in defaults. setValueToDocument passes each
 * value to an ImportBinderXdIssueWorkItem for the issue, which finds or creates the entity.
 * createAddEventHandler records an add event for the stored entity.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.WorkItem
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.imports.runtime.AddEntityEventHandler
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.ImportBinderXdIssueWorkItem
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import org.graalvm.polyglot.Value

class WorkItemsHandler : SubItemsHandler<WorkItem, XdIssueWorkItem>("workItem") {
    /**
     * The cast means only issues are accepted; any other document fails with a cast error.
     */
    override fun setValueToDocument(fieldHr: String, document: XdProjectDocument, value: WorkItem): XdIssueWorkItem =
            ImportBinderXdIssueWorkItem(document as XdIssue).findOrCreateXdEntity(value)

    override fun transformFromJs(no: Any, path: String): WorkItem {
        // Smart-casts the input, so a non-Value argument fails here with a cast error.
        no as Value
        val author = no.author(path)
        val created = no.created(path)
        // updated falls back to created, updatedBy to author, and started to created. Duration is
        // read as a number and truncated with toInt, so 30.9 becomes 30. A value such as 0.5
        // truncates to 0, and it is rejected like any non-positive value with the
        // null-or-undefined error for this path.
        return WorkItem(
                id = no.id(path),
                text = no.requiredString("$path.text"),
                author = author,
                created = created,
                updated = no.updated(path) ?: created,
                updatedBy = no.updatedBy(path) ?: author,
                started = no.string("$path.started")?.let { parseTimeStamp("$path.started", it) } ?: created,
                duration = no.getRequiredProperty("$path.duration", "number", Double::class.java).toInt().takeIf { it > 0 }
                        ?: throw createException(null, "JsClientAdapter.{0}_is_null_or_undefined", path)
        )
    }

    /**
     * The event takes its timestamp and author from the stored entity rather than from the
     * imported value.
     */
    override fun createAddEventHandler(path: String, xdSubItem: XdIssueWorkItem): EventHandler =
            AddEntityEventHandler(
                    path = path,
                    timestamp = xdSubItem.created,
                    xdAuthor = xdSubItem.author,
                    target = xdSubItem
            )
}
