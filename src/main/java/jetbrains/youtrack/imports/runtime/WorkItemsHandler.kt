/*
 * Turns a script-side work item object into a WorkItem value, then stores that value as a
 * time-tracking work item on an issue. transformFromJs reads each property under the given path,
 * and setValueToDocument builds the persistent record from the result.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.WorkItem
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

import org.mozilla.javascript.IdScriptableObject
import org.mozilla.javascript.Scriptable

class WorkItemsHandler : SubItemsHandler<WorkItem, XdIssueWorkItem>("workItem") {
    override fun transformFromJs(no: Any, path: String): WorkItem {
        val sObj = no as IdScriptableObject
        val author = sObj.author(path)
        val creationDate = sObj.created(path)
        // With no updater or update time present, the author and creation date are reused.
        // Duration is read as a number and cut to an Int, so 90.7 becomes 90.
        return WorkItem(sObj.id(path),
                (no as Scriptable).requiredString("$path.text"),
                author,
                creationDate,
                sObj.updatedBy(path) ?: author, sObj.updated(path) ?: creationDate,
                no.getRequiredProperty("$path.duration", "number", Double::class.java).toInt())
    }

    override fun setValueToDocument(fieldHr: String, issue: XdProjectDocument, workItem: WorkItem): XdIssueWorkItem {
        issue as XdIssue
        // Text is trimmed, so "  fix  " becomes "fix". Blank or whitespace-only text is stored as
        // "<empty text>".
        val text = workItem.text.trim().let { if (it.isEmpty()) null else it } ?: "<empty text>"
        val workItemIssue = run {
            // The one resolved user fills both author and creator. The creation date also serves
            // as the work date.
            val author = findUser(workItem.author)
            XdIssueWorkItem.new {
                this.issue = issue
                date = workItem.created
                this.author = author
                creator = author
                created = workItem.created
            }
        }
        workItemIssue.description = text
        workItemIssue.duration = workItem.duration
        return workItemIssue
    }
}
