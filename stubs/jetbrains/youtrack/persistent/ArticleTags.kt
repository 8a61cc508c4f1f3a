// Stand-in for the host's tags of articles.
package jetbrains.youtrack.persistent

import jetbrains.youtrack.core.persistent.article.XdArticle
import kotlinx.dnq.xdLink0_N

val XdArticle.tags by xdLink0_N(XdIssueTag)
