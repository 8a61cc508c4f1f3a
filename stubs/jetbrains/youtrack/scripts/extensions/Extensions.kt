// Stand-in for the host's entity helpers offered to scripts: new issues, tags, watching, the project admin role.
package jetbrains.youtrack.scripts.extensions

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdRole
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdIssueTag
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query

const val PROJECT_ADMIN_ROLE_NAME = "Project Admin"

fun XdRole.Companion.findOrCreateProjectAdmin(): XdRole =
    query(XdRole::name eq PROJECT_ADMIN_ROLE_NAME).firstOrNull() ?: new { name = PROJECT_ADMIN_ROLE_NAME }

/** The owner's tag of that name; with [create], one is made when the owner has none. */
fun XdIssueTag.Companion.getTag(owner: XdUser, name: String, create: Boolean): XdIssueTag? =
    find(owner, name) ?: if (create) new {
        this.name = name
        this.owner = owner
    } else null

/** A new issue of the project, numbered after the project's last issue. */
fun XdIssue.Companion.new(project: XdProject): XdIssue {
    val number = (query(XdIssue::project eq project).asSequence().maxOfOrNull { it.numberInProject } ?: 0L) + 1
    return new {
        this.project = project
        this.numberInProject = number
    }
}

fun XdUser.watchIssue(issue: XdIssue) {
    issue.watchers.add(this)
}
