/*
 * Checks that hub user details for a user imported through the Jira client exist only while an
 * import context for that client's configuration is open. The expected auth module name is built
 * from the configured url.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.jetpass.auth.module.rest.client.json.JiradetailsJSON
import jetbrains.youtrack.api.ring.hubUserDetails
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.clientConfiguration
import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JiraExportUserDataFactoryTest {
    /**
     * Starts the host when the test instance is created, before the test method runs.
     */
    init { HostStart.start() }

    @Test
    fun `a user imported from Jira goes to the hub with a Jira auth module during the run only`() {
        // The url given here is expected to reappear in the auth module name.
        val configuration = clientConfiguration("@jetbrains/youtrack-jira-client/client", "url" to "https://jira.hub.example")
        val user = transactional { XdUser.new { login = "jira-ann"; email = "ann@example.com" } }
        inImportContext(configuration) {
            // Links the local user to an imported user data record for login jira-ann and external
            // id u-1, created inside the open context.
            transactional { XdImportedUserData.createFactory("jira-ann", "u-1").createUserData().user = user }
            val details = hubUserDetails(user).single() as JiradetailsJSON
            // Login, email, verified flag and auth module name are compared as one list; the
            // module name joins the Jira product name and the configured url.
            assertEquals(listOf("jira-ann", "ann@example.com", true, "Atlassian Jira https://jira.hub.example"),
                listOf(details.login, details.email?.email, details.email?.verified, details.authModule?.name))
        }
        // Once the context has closed, the same user yields no hub details.
        assertTrue(hubUserDetails(user).isEmpty())
    }
}
