// Stand-in for the host's providers of links from issues and articles to where they came from; a provider answers for the documents it accepts.
package jetbrains.charisma.persistent

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue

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
