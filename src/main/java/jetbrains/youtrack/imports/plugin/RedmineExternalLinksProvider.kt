/*
 * Builds links from an issue imported from Redmine back to its source. The issue URL joins the
 * import configuration's "url" parameter with the issue key, and the comments and history links
 * append a tab query to that URL.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider
import org.springframework.stereotype.Service

@Service
class RedmineExternalLinksProvider : ImportPluginLinksProvider {

    override val clientName: String = "@jetbrains/youtrack-redmine-client/redmine-client"
    override val name: String = "Redmine"

    override fun getIssueUrl(issue: XdIssue): String? {
        // An issue with no import configuration gets no link, and that null carries through to the
        // comments and history URLs.
        val configuration = findImportConfiguration(issue) ?: return null

        // The trailing slash is dropped so that a url of "base/" and key 7 give "base/issues/7".
        return configuration.getTypedParameter<String>("url")?.removeSuffix("/") +
                "/issues/${getIssueKey(issue)}"
    }

    override fun getIssueCommentsUrl(issue: XdIssue): String? {
        return getIssueUrl(issue)?.let { "$it?tab=notes" }
    }

    override fun getIssueHistoryUrl(issue: XdIssue): String? {
        return getIssueUrl(issue)?.let { "$it?tab=history" }
    }

    /**
     * The label is localized in the server locale.
     */
    override fun getIssueCommentsKey(issue: XdIssue): String =
        localizer.localizedMsgInServerLocale("RedmineIssueLinksProvider.comments")
}
