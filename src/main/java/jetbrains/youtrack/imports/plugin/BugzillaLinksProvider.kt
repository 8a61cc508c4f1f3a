package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider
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

    override fun getIssueCommentsUrl(issue: XdIssue): String? {
        // Appends the anchor to the issue URL; a missing configuration or url gives no link.
        return getIssueUrl(issue)?.let { "$it#c1" }

    }

    override fun getIssueHistoryUrl(issue: XdIssue): String? {
        val bugzillaUrl = getBugzillaUrl(issue, "/show_activity.cgi")
        return bugzillaUrl?.let { "$it?id=${getIssueKey(issue)}" }
    }

    // The tracker settings are read through the import configuration under the reference's umbrella
    private fun getBugzillaUrl(issue: XdIssue, path: String): String? {
        val configuration = findImportConfiguration(issue) ?: return null
        // Trimming the trailing slash keeps the joined path from holding a double slash.
        val trackedURL = configuration.getTypedParameter<String>("url")?.removeSuffix("/") ?: return null
        return "$trackedURL$path"
    }
}
