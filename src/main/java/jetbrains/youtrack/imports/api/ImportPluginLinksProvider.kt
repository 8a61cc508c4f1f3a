/*
 * Decides whether an issue or article belongs to this import client. It takes the entity's first
 * external reference from the client's plugged-data container and accepts it only if the import
 * configuration under that reference's umbrella configuration has a client entry whose full name
 * equals clientName. The same reference lookup supplies the visible issue and article keys and the
 * import configuration. The projects to import are parsed from a JSON string parameter with one
 * shared Jackson mapper that ignores unknown properties.
 */
package jetbrains.youtrack.imports.api

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.persistent.ExternalLinksProvider
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.runtime.PROJECTS_TO_IMPORT_PARAM_NAME
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdExternalReference
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.XdUmbrellaPluginConfiguration
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

interface ImportPluginLinksProvider : ExternalLinksProvider {
    val clientName: String
    override fun acceptIssue(issue: XdIssue): Boolean =
            relevantExternalRef(issue)?.clientScriptMatches() ?: false

    override fun acceptArticle(article: XdArticle): Boolean =
            relevantExternalRef(article)?.clientScriptMatches() ?: false

    private fun XdExternalReference.clientScriptMatches(): Boolean {
        // A reference whose configuration is not an umbrella configuration, or that has no import
        // configuration under it, is never accepted.
        val umbrella = this.configuration as? XdUmbrellaPluginConfiguration ?: return false
        val configuration = XdImportConfiguration.query(XdImportConfiguration::parentConfiguration eq umbrella).firstOrNull() ?: return false
        return configuration.clientEntry.fullName.toString() == this@ImportPluginLinksProvider.clientName
    }

    // Each project is read as a pair of its id and its presentation id (or key)
    fun XdAbstractPluginConfiguration.projectsToImport(): List<Pair<String, String>>? = try {
        // A parse failure or a failed cast to Map below makes the whole result null instead of an
        // exception.
        objectMapper.readValue(getTypedParameter<String>(PROJECTS_TO_IMPORT_PARAM_NAME), List::class.java)
                .map {
                    it as Map<*, *>
                    val id = it["id"].toString()
                    // When both are present, presentationId wins over key. If neither is present,
                    // the value is the string "null". For example, {"id":10,"key":"ABC"} gives
                    // ("10", "ABC").
                    val key: String = (it["presentationId"] ?: it["key"]).toString()
                    id to key
                }
    } catch (e: Throwable) {
        null
    }


    override fun getIssueKey(issue: XdIssue): String? = relevantExternalRef(issue)?.visibleId

    override fun getArticleKey(article: XdArticle): String? = relevantExternalRef(article)?.visibleId


    /**
     * Returns null when no plugin entry has this client name or the entity has no container for
     * that plugin. Only the first reference is considered.
     */
    fun relevantExternalRef(xdEntity: XdEntity): XdExternalReference? {
        val client = XdPluginEntry.findByFullName(clientName) ?: return null
        val container = XdPluggedDataContainer.find(xdEntity, client.plugin)
        return container?.externalReferences?.firstOrNull()
    }

    /**
     * Unlike the accept methods, this does not check the configuration type or the client name.
     */
    fun findImportConfiguration(xdEntity: XdEntity): XdImportConfiguration? {
        val configuration = relevantExternalRef(xdEntity)?.configuration ?: return null
        return XdImportConfiguration.query(XdImportConfiguration::parentConfiguration eq configuration).firstOrNull()
    }

    /**
     * Both labels come from the server locale, whatever the issue.
     */
    override fun getIssueCommentsKey(issue: XdIssue): String = localizer.localizedMsgInServerLocale("JiraIssueLinksProvider.comments")

    override fun getIssueHistoryKey(issue: XdIssue): String = localizer.localizedMsgInServerLocale("JiraIssueLinksProvider.history")

    companion object {
        // The mapper is built once, on first use, and shared by every implementation.
        val objectMapper: ObjectMapper by lazy {
            ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
        }
    }
}
