// Stand-in for the host's helpdesk API: the agents of a helpdesk project.
package jetbrains.youtrack.api.heldesk

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.query.contains
import kotlinx.dnq.xdLink0_N

val XdProject.helpdeskAgents by xdLink0_N(XdUser)

class HelpdeskApi {
    fun makeAgent(project: XdProject, user: XdUser) {
        if (!isAgent(project, user)) project.helpdeskAgents.add(user)
    }

    fun isAgent(project: XdProject, user: XdUser): Boolean = user in project.helpdeskAgents
}

val helpdeskApi = HelpdeskApi()
