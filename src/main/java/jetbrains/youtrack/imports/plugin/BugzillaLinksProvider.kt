package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import org.springframework.stereotype.Service

@Service
class BugzillaLinksProvider : ImportPluginLinksProvider {
    override val clientName: String
        get() = "@jetbrains/youtrack-bugzilla-client/bugzilla-issues-client"
    override val name: String
        get() = "Bugzilla"

    override fun getIssueUrl(issue: XdIssue): String? {
        val bugzillaUrl = getBugzillaUrl(issue, "/show_bug.cgi")
        return bugzillaUrl?.let { "$it?id=${getIssueKey(issue)}" }
    }

    override fun getIssueCommentsUrl(issue: XdIssue): String {
        // Appends the anchor to whatever getIssueUrl returns, so a missing configuration yields
        // the text "null#c1" rather than null.
        return getIssueUrl(issue) + "#c1"

    }

    override fun getIssueHistoryUrl(issue: XdIssue): String? {
        val bugzillaUrl = getBugzillaUrl(issue, "/show_activity.cgi")
        return bugzillaUrl?.let { "$it?id=${getIssueKey(issue)}" }
    }

    // The tracker settings live on the child configuration of the umbrella import configuration
    private fun getBugzillaUrl(issue: XdIssue, path: String): String? {
        val umbrellaConfiguration = findImportConfiguration(issue) ?: return null
        // Only the first child configuration is used; with no child the link is null.
        val configuration = XdImportConfiguration.query(XdImportConfiguration::parentConfiguration eq umbrellaConfiguration).firstOrNull() ?: return null
        // Trimming the trailing slash keeps the joined path from holding a double slash.
        val trackedURL = configuration.getTypedParameter<String>("url")?.removeSuffix("/")
        return "$trackedURL$path"
    }
}
