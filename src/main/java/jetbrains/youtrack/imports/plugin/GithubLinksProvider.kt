/*
 * Builds GitHub links for imported issues from the umbrella import configuration by joining the
 * base URL, a project path and the issue key. Comments and history open the same issue page, so
 * both delegate to getIssueUrl.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider
import jetbrains.youtrack.imports.misc.readJsonArray
import org.springframework.stereotype.Service

@Service
class GithubLinksProvider : ImportPluginLinksProvider {
    override val clientName: String
        get() = "@jetbrains/youtrack-github-issues-client/github-issues-client"
    override val name: String
        get() = "GitHub"

    override fun getIssueUrl(issue: XdIssue): String? {
        val umbrellaConfiguration = findImportConfiguration(issue) ?: return null
        val projectExternalReference = relevantExternalRef(issue.project) ?: return null
        val trackedURL = umbrellaConfiguration.getTypedParameter<String>("baseUrl")?.removeSuffix("/")
        // Only the first entry of the urlProjects JSON array is read. Its presentationId wins over
        // the project's external reference id, which is used instead when the entry lacks one or
        // the parameter is absent.
        val urlProjects = umbrellaConfiguration.getTypedParameter<String>("urlProjects")?.readJsonArray()?.firstOrNull() as Map<*, *>?
        val projectUrl = if (urlProjects != null) {
            urlProjects["presentationId"] as String? ?: projectExternalReference.id
        } else {
            projectExternalReference.id
        }

        return "$trackedURL/$projectUrl/issues/${getIssueKey(issue)}"
    }

    override fun getIssueCommentsUrl(issue: XdIssue): String? {
        return getIssueUrl(issue)
    }

    override fun getIssueHistoryUrl(issue: XdIssue): String? {
        return getIssueUrl(issue)
    }
}
