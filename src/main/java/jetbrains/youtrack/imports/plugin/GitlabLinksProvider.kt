/*
 * Builds GitLab web links for issues brought in by an import. getIssueUrl finds the issue's import
 * configuration and its project's external reference. For most issues it builds a project issue
 * URL from baseUrl, the project path and the issue key. For issues typed "epic", it instead looks
 * the URL up in a JSON map stored in the configuration. The comments and history links add the
 * same anchor to that URL, so they exist only when the issue URL does.
 */
package jetbrains.youtrack.imports.plugin

import java.util.Locale
import jetbrains.charisma.customfields.predefined.issueType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider
import mu.KLogging
import org.springframework.stereotype.Service

@Service
class GitlabLinksProvider : ImportPluginLinksProvider {

    override val clientName: String = "@jetbrains/youtrack-gitlab-client/gitlab-client"

    override val name: String = "GitLab"

    companion object : KLogging() {
        const val EPIC = "epic"
        const val EPIC_URL_PARAM_NAME = "epicWebLinks"
    }

    override fun getIssueUrl(issue: XdIssue): String? {
        val configuration = findImportConfiguration(issue) ?: return null
        val projectExternalReference = relevantExternalRef(issue.project) ?: return null
        // A trailing slash is removed so the later "/" join never doubles it; a missing baseUrl
        // still gives a string that begins with "null".
        val trackedURL = configuration.getTypedParameter<String>("baseUrl")?.removeSuffix("/")
        val issueTypeName = issueType.getProjectField(issue.project)?.getValuesString(issue)?.firstOrNull()?.lowercase(Locale.ROOT)
        // The issue type is lowercased with Locale.ROOT, so any casing of "Epic" matches; an issue
        // without a type takes the project branch.
        if (EPIC != issueTypeName) {
            val projectsToImport = configuration.projectsToImport() ?: return null
            // maps external project id to its path in the project URL
            val urlProjects = try {
                // A parameter holding the literal text "null" counts as absent, and any parse or
                // cast failure also yields null, which switches to the plain external name.
                configuration.getTypedParameter<String>("urlProjects")?.takeIf { it != "null" }?.let { parameterValue ->
                    ImportPluginLinksProvider.objectMapper.readValue(parameterValue, List::class.java).map {
                        it as Map<*, *>
                        it["id"].toString() to (it["presentationId"] ?: it["key"]).toString()
                    }.toMap()
                }
            } catch (e: Throwable) {
                null
            }
            val externalName = projectsToImport.firstOrNull { it.first == projectExternalReference.id }?.second
            // With urlProjects set, the project must still appear in projectsToImport, and the
            // path comes from urlProjects; e.g. id "7" mapped to "grp/app" and key 12 gives
            // "<base>/grp/app/-/issues/12".
            val projectPath = (if (urlProjects != null) externalName?.let { urlProjects[projectExternalReference.id] } else externalName) ?: return null
            return "$trackedURL/$projectPath/-/issues/${getIssueKey(issue)}"
        }
        //it's epic (group issue)
        val content = configuration.getTypedParameter<String>(EPIC_URL_PARAM_NAME)
        return content?.takeIf { it.isNotBlank() }?.let {
            val epicUrls = ImportPluginLinksProvider.objectMapper.readValue(it, Map::class.java)
            // Epic map keys join the external project id and the issue key, e.g. "7-3".
            val epicUrlId = "${projectExternalReference.id}-${getIssueKey(issue)}"
            epicUrls[epicUrlId]?.toString()
        }
    }

    override fun getIssueCommentsUrl(issue: XdIssue): String? {
        // If no issue URL resolves, there is no comments URL either.
        return getIssueUrl(issue)?.let { "$it#notes-list" }
    }

    /**
     * History uses the same notes anchor as comments.
     */
    override fun getIssueHistoryUrl(issue: XdIssue): String? {
        return getIssueUrl(issue)?.let { "$it#notes-list" }
    }
}
