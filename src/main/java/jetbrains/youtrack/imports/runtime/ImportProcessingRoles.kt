/*
 * Holds processRoles, which processProject calls inside its own transaction.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Project

fun processRoles(project: Project, ytProject: XdProject) {
}
