// Stand-in for the host's project: key, name, leader, team, custom fields and document counters.
package jetbrains.youtrack.core.persistent.issue

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issueNumberProvider
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

class XdProject(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProject>() {
        fun findByKey(key: String): XdProject? = query(XdProject::shortName eq key).firstOrNull()
    }

    var name by xdRequiredStringProp(unique = true)
    var shortName by xdRequiredStringProp(unique = true)
    var description by xdStringProp()
    var archived by xdBooleanProp()
    var leader: XdUser by xdLink1(XdUser)
    private var teamGroup: XdUserGroup? by xdLink0_1(XdUserGroup, dbPropertyName = "team")

    /** The group of the project's members, made with the project's name on first use. */
    var team: XdUserGroup
        get() = teamGroup ?: XdUserGroup.new("$name Team").also { teamGroup = it }
        set(value) {
            teamGroup = value
        }
    private var typeName by xdStringProp()

    var type: XdProjectType
        get() = XdProjectType.valueOf(typeName ?: XdProjectType.DEFAULT.name)
        set(value) {
            typeName = value.name
        }

    val displayName: String get() = name

    val issues: XdQuery<XdIssue> get() = XdIssue.query(XdIssue::project eq this)
    val articles: XdQuery<XdArticle> get() = XdArticle.query(XdArticle::project eq this)

    /** The last issue number given in the project. */
    val currentIssueNumber: Long get() = issueNumberProvider.getLastUsed(this)

    /** Read: the number the next issue gets, taken; written: the last number given. */
    var nextIssueNumber: Long
        get() = nextIssueNumber()
        set(value) = issueNumberProvider.setLastUsed(this, value)

    fun nextIssueNumber(): Long = issueNumberProvider.next(this)

    val visibilityPolicy: VisibilityPolicy get() = VisibilityPolicy(this)
}

enum class XdProjectType { DEFAULT, HELPDESK }
