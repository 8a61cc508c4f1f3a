/*
 * Builds links back to the Jira copy of an imported issue from the url parameter of the issue's
 * import configuration. Issue, comments and history links share one builder, which appends an
 * optional query suffix.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider

import org.springframework.stereotype.Service

@Service
class JiraLinksProvider : ImportPluginLinksProvider {
    override val name: String = "JIRA"
    override val clientName: String = "@jetbrains/youtrack-jira-client/client"

    override fun getIssueUrl(issue: XdIssue): String? {
        return getIssueUrl(issue, "")
    }

    private fun getIssueUrl(issue: XdIssue, suffix: String): String? {
        val configuration = findImportConfiguration(issue) ?: return null
        val jiraUrl = configuration.getTypedParameter<String>("url")?.removeSuffix("/")
        return "${jiraUrl}/browse/${getIssueKey(issue)}?disableRedirect$suffix"
    }

    override fun getIssueCommentsUrl(issue: XdIssue): String? {
        return getIssueUrl(
            issue,
            "&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel"
        )
    }

    override fun getIssueHistoryUrl(issue: XdIssue): String? {
        return getIssueUrl(
            issue,
            "&page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel"
        )
    }
}
