// Stand-in for the host's listener of imported projects and users.
package jetbrains.youtrack.api.plugin

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser

interface EntityImportListener {
    fun projectImported(project: XdProject) {}
    fun userImported(user: XdUser) {}
}
