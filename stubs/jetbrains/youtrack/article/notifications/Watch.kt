// Stand-in for the host's article notifications: the users who watch an article.
package jetbrains.youtrack.article.notifications

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.xdLink0_N

val XdArticle.watchers: XdMutableQuery<XdUser> by xdLink0_N(XdUser)

fun XdArticle.watch(user: XdUser) {
    watchers.add(user)
}

fun XdArticle.unwatch(user: XdUser) {
    watchers.remove(user)
}
