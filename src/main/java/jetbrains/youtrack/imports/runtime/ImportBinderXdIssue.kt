/*
 * Resolves an imported Issue to a persistent issue in the target project, using a cache of known
 * documents keyed by source id. A cached issue is returned only if ensureCorrectProject accepts
 * it, and is then counted as updated; otherwise the result is null. On a cache miss a new issue is
 * created, optionally with the requested number in project. It is then stamped with the source id
 * and the import's plugin channel, and counted as created.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdIssueKey
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.scripts.extensions.new
import jetbrains.youtrack.scripts.persistent.setExternalId
import kotlinx.dnq.query.filter

internal class ImportBinderXdIssue(
    xdProject: XdProject,
    containerCache: Map<String, XdProjectDocument?>
) : ImportBinderXdProjectDocument<Issue, XdIssue>(xdProject, containerCache) {

    override fun doFindOrCreateXdEntity(value: Issue, numberInProject: Long?): XdIssue? {
        return findOrCreateXdIssue(value, numberInProject)
    }

    private fun findOrCreateXdIssue(document: Issue, numberInProject: Long?): XdIssue? {
        val existingXdIssue = containerCache[document.id]

        return if (existingXdIssue != null) {
            // The cast relies on this binder's cache mapping issue ids to issues.
            val issue = existingXdIssue as XdIssue
            // A rejected issue yields null and is not counted as updated.
            issue.takeIf { ensureCorrectProject(document, existingXdIssue) }
                ?.also { ctxValueInc(UPDATED_ISSUES_CTX_KEY) }
        } else {
            val newXdIssue = createNewXdIssue(numberInProject)
            pluginUsageValueInc(CREATED_ISSUES_CTX_KEY)
            newXdIssue.setExternalId(document.id)
            newXdIssue.channel = importContext.pluginChannel
            importPersistenceLogger.debug { "Created new issue ${document.hr} -> ${newXdIssue.info}" }
            newXdIssue
        }
    }

    private fun createNewXdIssue(numberInProject: Long?): XdIssue {
        return XdIssue.new(xdProject).apply {
            // With a null number, no number in project is assigned here.
            if (numberInProject != null) {
                // pickNumberInProject receives the requested number and a query for issues in this
                // project that already hold it, and its result becomes the issue's number.
                this.numberInProject = pickNumberInProject(
                    numberInProject, issueNumberProvider, XdIssueKey,
                    XdIssue.entityType,
                    XdIssue.filter { (it.project eq xdProject) and (it.numberInProject eq numberInProject) })
            }
            this.usesMarkdown = true
        }
    }

}
