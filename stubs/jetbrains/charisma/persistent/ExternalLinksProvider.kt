// Stand-in for the host's providers of links from issues and articles to where they came from; a provider answers for the documents it accepts.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface ExternalLinksProvider {
    val name: String

    fun acceptIssue(issue: XdIssue): Boolean = false
    fun acceptArticle(article: XdArticle): Boolean = false

    fun getIssueKey(issue: XdIssue): String? = null
    fun getIssueUrl(issue: XdIssue): String? = null
    fun getIssueCommentsKey(issue: XdIssue): String? = null
    fun getIssueCommentsUrl(issue: XdIssue): String? = null
    fun getIssueHistoryKey(issue: XdIssue): String? = null
    fun getIssueHistoryUrl(issue: XdIssue): String? = null
    fun getArticleKey(article: XdArticle): String? = null
    fun getArticleUrl(article: XdArticle): String? = null
}

/** The provider whose links the host shows on the issue: the first that accepts it. */
fun externalLinksProviderOf(issue: XdIssue): ExternalLinksProvider? =
    ServiceLocator.getBeans(ExternalLinksProvider::class.java).firstOrNull { it.acceptIssue(issue) }

/** The provider whose link the host shows on the article: the first that accepts it. */
fun externalLinksProviderOf(article: XdArticle): ExternalLinksProvider? =
    ServiceLocator.getBeans(ExternalLinksProvider::class.java).firstOrNull { it.acceptArticle(article) }
