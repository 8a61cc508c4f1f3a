// Stand-in for the host's project builder: name, key, description and leader, then the project with its team.
package jetbrains.charisma.persistent.project

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.issue.XdProjectType
import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.stereotype.Component

class ProjectBuilder(private val type: XdProjectType) {
    private var name: String? = null
    private var shortName: String? = null
    private var description: String? = null
    private var leader: XdUser? = null

    fun withName(name: String) = apply { this.name = name }
    fun withShortName(shortName: String) = apply { this.shortName = shortName }
    fun withDescription(description: String?) = apply { this.description = description }
    fun withLeader(leader: XdUser) = apply { this.leader = leader }

    /** The new project; its leader joins its team. */
    fun buildProject(): XdProject {
        val leader = leader ?: throw IllegalStateException("A project needs a leader")
        return XdProject.new {
            this.name = this@ProjectBuilder.name ?: throw IllegalStateException("A project needs a name")
            this.shortName = this@ProjectBuilder.shortName ?: throw IllegalStateException("A project needs a key")
            this.description = this@ProjectBuilder.description
            this.leader = leader
            this.type = this@ProjectBuilder.type
        }.also { it.team.users.add(leader); leader.groups.add(it.team) }
    }
}

/** The template of help desk projects (the bean "helpdeskProjectTemplate"). */
@Component("helpdeskProjectTemplate")
class HelpdeskProjectTemplate : ProjectTemplate(XdProjectType.HELPDESK)
