/*
 * Maps an imported work item onto a time-tracking work item of one issue, reusing an item already
 * bound to the same external id within that issue. Otherwise it creates the item and records the
 * external id, so a repeat import finds it instead of duplicating it.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.WorkItem
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import jetbrains.youtrack.timetracking.persistence.toMidnightInUTC
import org.joda.time.DateTimeZone

class ImportBinderXdIssueWorkItem(private val xdIssue: XdIssue) : ImportBinder<WorkItem, XdIssueWorkItem> {

    override fun findOrCreateXdEntity(value: WorkItem): XdIssueWorkItem {
        return findByExternalId(value) ?: createNewXdWorkItem(value).also {
            it.setExternalId(value.id)
            importPersistenceLogger.debug { "Created new issue work item ${value.hr} -> ${it.info}" }
        }
    }

    private fun findByExternalId(value: WorkItem): XdIssueWorkItem? {
        // The extra filter limits the lookup to work items of this binder's issue.
        return XdIssueWorkItem.findByExternalId(value.id, {
            it.issue == xdIssue
        })
    }

    private fun createNewXdWorkItem(value: WorkItem): XdIssueWorkItem {
        // Blank or whitespace-only text is stored as a placeholder, so "  " becomes "<empty
        // text>".
        val text = value.text.trim().takeIf { it.isNotEmpty() } ?: "<empty text>"
        val author = ImportFinderXdUser.findUser(value.author)
        // The import context must hold a String time zone id under this key; a missing value fails
        // the cast and an unknown id makes Joda throw.
        val zone = DateTimeZone.forID(importContext.getObject(TIME_ZONE_ID_CTX_KEY) as String)
        return XdIssueWorkItem.new {
            issue = xdIssue
            date = value.started.toMidnightInUTC(zone)
            this.author = author
            // The imported author is recorded as both author and creator.
            this.creator = author
            created = value.created
            description = text
            duration = value.duration
        }
    }
}
