/*
 * Maps foreign projects to their XdProjects, indexed by both foreign id and foreign key; a
 * repeated put overwrites earlier entries.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Project

class ProjectsCache {
    private val xdProjectsByForeignId = mutableMapOf<String, XdProject>()
    private val xdProjectsByForeignKey = mutableMapOf<String, XdProject>()

    internal fun putXdProject(project: Project, xdProject: XdProject) {
        xdProjectsByForeignId[project.id] = xdProject
        xdProjectsByForeignKey[project.key] = xdProject
    }

    internal fun getXdProject(project: Project): XdProject? {
        // Id wins and key is the fallback: after putting id "10"/key "ABC", a project with id
        // "99"/key "ABC" still matches.
        return xdProjectsByForeignId[project.id] ?: xdProjectsByForeignKey[project.key]
    }
}
