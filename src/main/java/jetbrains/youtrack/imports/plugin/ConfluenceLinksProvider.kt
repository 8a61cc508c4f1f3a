/*
 * Builds a link from an imported article back to its Confluence page, using the url parameter of
 * the import configuration attached to the article's external reference.
 */
package jetbrains.youtrack.imports.plugin

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.imports.api.ImportPluginLinksProvider
import org.springframework.stereotype.Service

@Service
class ConfluenceLinksProvider : ImportPluginLinksProvider {
    override val clientName: String
        get() = "@jetbrains/youtrack-confluence-client/confluence-client"
    override val name: String
        get() = "Confluence"

    override fun getArticleUrl(article: XdArticle): String? {
        val ref = relevantExternalRef(article) ?: return null
        val configuration = ref.configuration ?: return null
        val confluenceUrl = configuration.getTypedParameter<String>("url")?.removeSuffix("/")
        // The space segment is the id of the project's external reference and the page segment is
        // the article key, so a missing article or project reference gives no link.
        val projectRef = relevantExternalRef(article.project) ?: return null
        return "$confluenceUrl/spaces/${projectRef.id}/pages/${getArticleKey(article)}"
    }

}
