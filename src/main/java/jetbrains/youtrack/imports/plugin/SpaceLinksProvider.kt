/*
 * Builds the Space URL of an imported issue from three parts: the configured base url, the
 * project's key among the imported projects, and the tail of the issue key.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider
import org.springframework.stereotype.Service

@Service
class SpaceLinksProvider : ImportPluginLinksProvider {

    override val clientName: String = "@jetbrains/youtrack-space-client/space-client"
    override val name: String = "Space"

    override fun getIssueUrl(issue: XdIssue): String? {
        val configuration = findImportConfiguration(issue) ?: return null
        // With no external reference for the project there is nothing to match against the
        // imported projects.
        val projectExternalReference = relevantExternalRef(issue.project) ?: return null
        val baseUrl = configuration
            .getTypedParameter<String>("url")
            ?.removeSuffix("/")
        // The pair whose first element equals the reference id supplies the key, and no match
        // means no URL.
        val projectKey = configuration.projectsToImport()
            ?.find { it.first == projectExternalReference.id }
            ?.second ?: return null
        // Project key ABC and issue ABC-42 give "base/p/abc/issues/42".
        return "$baseUrl/p/${projectKey.lowercase()}/issues/${getIssueKey(issue)?.substringAfterLast("-")}"
    }
}
