/*
 * Checks that the external-links provider of an imported issue or article builds links back to its
 * source from the configuration's client script, the configuration's parameters and the document's
 * external ids. imported() creates a project with external id 10 and a document with external id
 * 100 and visible id SRC-7; each client case then compares the provider name and the issue,
 * comments and history URLs. A configuration made by newImportConfiguration is expected to get no
 * provider.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.charisma.persistent.externalLinksProviderOf
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.clientConfiguration
import jetbrains.youtrack.imports.newImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.scripts.persistent.setExternalVisibleId
import kotlinx.dnq.XdEntity
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ImportLinksProvidersTest {
    /**
     * Runs for each test instance, so the host is started before every test.
     */
    init { HostStart.start() }

    /** A project with external id 10 and an issue (or article) of it with external id 100, shown as SRC-7. */
    private fun imported(configuration: XdImportConfiguration, article: Boolean = false): XdEntity = transactional {
        // The short name is built from the configuration id with everything but letters and digits
        // removed, so every configuration gets its own project key.
        val project = XdProject.new { name = "Links ${configuration.xdId}"; shortName = "LNK${configuration.xdId.filter(Char::isLetterOrDigit)}" }
        project.setExternalId("10", configuration)
        (if (article) XdArticle.new { this.project = project } else XdIssue.new(project)).also {
            it.setExternalId("100", configuration)
            // The visible id SRC-7, not the external id 100, is what appears in every expected
            // issue URL.
            it.setExternalVisibleId("SRC-7", configuration)
        }
    }

    /**
     * Shared by the GitLab and Space cases; it maps external project 10 to the key PRJ.
     */
    private val projects = "projectsToImport" to """[{"id":"10","key":"PRJ","name":"Project"}]"""

    @Test
    fun `an imported issue links to its source, with its comments and history`() {
        // Each case gives a client entry name, the configuration parameters, and the expected
        // name, issue URL, comments URL and history URL; for example Space builds /p/prj/issues/7
        // from the key PRJ and the number of SRC-7, and expects no comments or history URL.
        val cases = listOf(
            Triple("@jetbrains/youtrack-jira-client/client", listOf("url" to "https://jira.example/"), listOf("JIRA",
                "https://jira.example/browse/SRC-7?disableRedirect",
                "https://jira.example/browse/SRC-7?disableRedirect&page=com.atlassian.jira.plugin.system.issuetabpanels:comment-tabpanel",
                "https://jira.example/browse/SRC-7?disableRedirect&page=com.atlassian.jira.plugin.system.issuetabpanels:changehistory-tabpanel")),
            Triple("@jetbrains/youtrack-bugzilla-client/bugzilla-issues-client", listOf("url" to "https://bz.example/"), listOf("Bugzilla",
                "https://bz.example/show_bug.cgi?id=SRC-7", "https://bz.example/show_bug.cgi?id=SRC-7#c1", "https://bz.example/show_activity.cgi?id=SRC-7")),
            Triple("@jetbrains/youtrack-github-issues-client/github-issues-client",
                listOf("baseUrl" to "https://github.com/", "urlProjects" to """[{"id":"10","presentationId":"org/repo"}]"""),
                listOf("GitHub") + List(3) { "https://github.com/org/repo/issues/SRC-7" }),
            Triple("@jetbrains/youtrack-gitlab-client/gitlab-client",
                listOf("baseUrl" to "https://gitlab.example", projects, "urlProjects" to """[{"id":"10","presentationId":"group/repo"}]"""),
                listOf("GitLab", "https://gitlab.example/group/repo/-/issues/SRC-7") + List(2) { "https://gitlab.example/group/repo/-/issues/SRC-7#notes-list" }),
            Triple("@jetbrains/youtrack-mantis-issues-client/mantis-issues-client", listOf("url" to "https://mantis.example"), listOf("Mantis",
                "https://mantis.example/view.php?id=SRC-7", "https://mantis.example/view.php?id=SRC-7#bugnotes", "https://mantis.example/view.php?id=SRC-7#history")),
            Triple("@jetbrains/youtrack-redmine-client/redmine-client", listOf("url" to "https://redmine.example/"), listOf("Redmine",
                "https://redmine.example/issues/SRC-7", "https://redmine.example/issues/SRC-7?tab=notes", "https://redmine.example/issues/SRC-7?tab=history")),
            Triple("@jetbrains/youtrack-space-client/space-client", listOf("url" to "https://space.example", projects),
                listOf("Space", "https://space.example/p/prj/issues/7", null, null)),
        )
        for ((client, parameters, expected) in cases) {
            // A fresh configuration and a fresh project per case, so cases cannot see each other's
            // external ids.
            val issue = imported(clientConfiguration(client, *parameters.toTypedArray())) as XdIssue
            transactional {
                val provider = externalLinksProviderOf(issue)!!
                // The client name is passed as the assertion message to identify which case
                // failed.
                assertEquals(expected, listOf(provider.name, provider.getIssueUrl(issue), provider.getIssueCommentsUrl(issue), provider.getIssueHistoryUrl(issue)), client)
            }
        }
    }

    @Test
    fun `an imported article links to its Confluence page`() {
        val article = imported(clientConfiguration("@jetbrains/youtrack-confluence-client/confluence-client", "url" to "https://wiki.example/"), article = true) as XdArticle
        // spaces/10 comes from the project's external id and pages/SRC-7 from the article's
        // visible id.
        transactional { assertEquals("https://wiki.example/spaces/10/pages/SRC-7", externalLinksProviderOf(article)!!.getArticleUrl(article)) }
    }

    @Test
    fun `a document of another client gets no link`() {
        val issue = imported(newImportConfiguration()) as XdIssue
        // newImportConfiguration's client is none of those above, so no provider is expected.
        transactional { assertNull(externalLinksProviderOf(issue)) }
    }
}
