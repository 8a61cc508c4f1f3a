// Stand-in for the host's numbering of issues and articles in a project: a counter per project and kind.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp

class ProjectDocumentNumberProvider(private val counterName: String) {
    /** The last number given in the project, 0 before the first. */
    fun getLastUsed(project: XdProject): Long = project.entity.getProperty(counterName) as Long? ?: 0L

    fun setLastUsed(project: XdProject, value: Long) {
        project.entity.setProperty(counterName, value)
    }

    @Synchronized
    fun next(project: XdProject): Long = (getLastUsed(project) + 1).also { setLastUsed(project, it) }
}

val issueNumberProvider = ProjectDocumentNumberProvider("lastIssueNumber")
val articleNumberProvider = ProjectDocumentNumberProvider("lastArticleNumber")

/** A number once given to a document of the project (the document may have moved away since). */
abstract class XdProjectDocumentKey(entity: Entity) : XdEntity(entity) {
    var project: XdProject by xdLink1(XdProject)
    var numberInProject by xdLongProp()
}
