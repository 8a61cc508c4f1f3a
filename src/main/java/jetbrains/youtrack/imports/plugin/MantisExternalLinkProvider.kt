/*
 * Builds Mantis view.php links for an imported issue from the url parameter of its import
 * configuration. Comments and history links add page anchors.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider

import org.springframework.stereotype.Service

@Service
open class MantisExternalLinkProvider : ImportPluginLinksProvider {
    override val name: String = "Mantis"
    override val clientName: String = "@jetbrains/youtrack-mantis-issues-client/mantis-issues-client"

    override fun getIssueUrl(issue: XdIssue): String? {
        val configuration = findImportConfiguration(issue) ?: return null
        val trackedURL = configuration.getTypedParameter<String>("url")?.removeSuffix("/")
        return "${trackedURL}/view.php?id=${getIssueKey(issue)}"
    }

    override fun getIssueCommentsUrl(issue: XdIssue): String? {
        // The safe call keeps the result null when no import configuration is found.
        return getIssueUrl(issue)?.plus("#bugnotes")
    }

    override fun getIssueHistoryUrl(issue: XdIssue): String? {
        return getIssueUrl(issue)?.plus("#history")
    }
}
