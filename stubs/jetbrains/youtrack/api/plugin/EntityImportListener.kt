// Stand-in for the host's listeners of imported projects and users, with the host's own listener, which keeps what was imported.
package jetbrains.youtrack.api.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import org.springframework.stereotype.Component
import java.util.concurrent.CopyOnWriteArrayList

interface EntityImportListener {
    fun projectImported(project: XdProject) {}
    fun userImported(user: XdUser) {}
}

@Component
class ImportedEntitiesLog : EntityImportListener {
    val projects = CopyOnWriteArrayList<XdProject>()
    val users = CopyOnWriteArrayList<XdUser>()

    override fun projectImported(project: XdProject) {
        projects += project
    }

    override fun userImported(user: XdUser) {
        users += user
    }
}
