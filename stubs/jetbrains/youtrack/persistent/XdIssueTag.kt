// Stand-in for the host's tags: owned by a user, shared through permitted users and groups, put on issues and articles.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdIssueTag(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueTag>() {
        fun find(owner: XdUser, name: String): XdIssueTag? =
            query((XdIssueTag::owner eq owner) and (XdIssueTag::name eq name)).firstOrNull()

        /** The owner's tag of that name, created when asked and missing. */
        fun getTag(owner: XdUser, name: String, create: Boolean): XdIssueTag? =
            find(owner, name) ?: if (create) new { this.owner = owner; this.name = name } else null
    }

    var name by xdRequiredStringProp()
    var owner: XdUser by xdLink1(XdUser)
    var cssClass by xdIntProp()
    val permittedReadUserGroups by xdLink0_N(XdUserGroup)
    val permittedUpdateUserGroups by xdLink0_N(XdUserGroup)
    val permittedReadUsers by xdLink0_N(XdUser)
    val permittedUpdateUsers by xdLink0_N(XdUser)
    /** Who may put the tag on documents, besides its owner. */
    val permittedTagGroups by xdLink0_N(XdUserGroup)
    val permittedTagUsers by xdLink0_N(XdUser)

    /** Seen by its owner alone: shared with no group or user. */
    val isPrivate: Boolean get() = permittedReadUserGroups.isEmpty && permittedReadUsers.isEmpty

    fun tagIssue(issue: XdIssue) = issue.tags.add(this)
    fun untagIssue(issue: XdIssue) = issue.tags.remove(this)
    fun tagArticle(article: XdArticle) = article.tags.add(this)
    fun untagArticle(article: XdArticle) = article.tags.remove(this)
}

val XdIssue.tags by xdLink0_N(XdIssueTag)
