/*
 * Builds the Jira-specific user details exported to Hub for a user who has imported Jira data.
 * getUserDetails finds each imported-data record linked to the user and turns it into a details
 * entry with the login, an email marked verified when it passes the address pattern, and an auth
 * module from resolveAuthModule. That method reads the url parameter of the current import
 * configuration, then reuses the module registered for that url or creates one. Entries whose
 * module resolves to null are dropped, so the list can come back empty.
 */
package jetbrains.youtrack.imports.plugin

import java.util.regex.Pattern

import javax.ws.rs.WebApplicationException

import jetbrains.jetpass.api.authority.module.AuthModule
import jetbrains.jetpass.auth.module.rest.client.json.JiraauthmoduleJSON
import jetbrains.jetpass.auth.module.rest.client.json.JiradetailsJSON
import jetbrains.jetpass.rest.dto.AuthmoduleJSON
import jetbrains.jetpass.rest.dto.DetailsJSON
import jetbrains.jetpass.rest.dto.EmailJSON
import jetbrains.youtrack.api.ring.HubExportUserDataFactory
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.persistence.XdJiraImportedUserData
import jetbrains.youtrack.scripts.persistent.currentConfiguration
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.charisma.persistent.security.ringApi

import kotlinx.dnq.query.filter
import kotlinx.dnq.query.toList

import mu.KLogging

import org.springframework.stereotype.Service

@Service
class JiraExportUserDataFactory : HubExportUserDataFactory {

    private val HUB_EMAIL_REGEXP =
        """([\w-]+([+.][\w-]+)*)@([\w-]+\.)+[a-z]{2,}$"""
    /**
     * Compiled case-insensitive, so the lowercase top-level-domain class also accepts capitals.
     */
    private val HUB_EMAIL_PATTERN = Pattern.compile(HUB_EMAIL_REGEXP, Pattern.CASE_INSENSITIVE)

    companion object : KLogging()

    override fun getUserDetails(user: XdUser): List<DetailsJSON> {
        return XdJiraImportedUserData.all()
            .filter { importedUserData -> importedUserData.user eq user }
            .toList()
            .map { userData ->
                JiradetailsJSON().apply {
                    login = user.login
                    val email = user.email
                    if (email != null && HUB_EMAIL_PATTERN.matcher(email).matches()) {
                        this.email = EmailJSON(user.email).apply {
                            verified = true
                        }
                    }
                    authModule = resolveAuthModule()
                }
            }
            .filterNot { it.authModule == null }
    }

    private fun resolveAuthModule(): AuthmoduleJSON? {
        // With no scripting context there is no current configuration to read, so no module is
        // resolved.
        if (scriptingContextHolder.orNull == null) {
            return null
        }

        val config = currentConfiguration
        val url = config.getTypedParameter<String>("url") ?: return null

        if (url.contains(".atlassian.net")) {
            logger.info("Jira Auth module won't be created for $url, no way it will work with Atlassian Cloud")
            return null
        }

        // A module already registered for the url is reused and create is only tried when getByUrl
        // gives null; the return inside catch leaves resolveAuthModule directly, skipping the let.
        return (ringApi.authModuleDAO.getByUrl(url) ?: try {
            val module = ringApi.authModuleDAO.create(createNewAuthModuleJSON(url)) as AuthModule
            logger.info("Module Atlassian Jira created with id ${module.id}")
            module
        } catch (ex: WebApplicationException) {
            logger.warn("Failed to create Atlassian Jira code: ${ex.response.status}. See more in Hub logs", ex)
            return null
        })
        .let { AuthmoduleJSON(it) }
    }

    private fun createNewAuthModuleJSON(url: String): AuthmoduleJSON {
        return JiraauthmoduleJSON().apply {
            // The id ends with the last five digits of the current millisecond clock, e.g.
            // 1234567812345 gives "12345".
            id = "Atlassian Jira $url ${System.currentTimeMillis().toString().let {
                    it.substring(it.length - 5)
                }}"
            name = "Atlassian Jira $url"
            serverUrl = url
       }
    }

}
