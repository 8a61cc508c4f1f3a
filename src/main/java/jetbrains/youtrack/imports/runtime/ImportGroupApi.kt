/*
 * Defines how an import gets a project's developer and admin groups; importGroupApi fetches the
 * implementation from the service locator on each read.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface ImportGroupApi {
    fun findOrCreateDevelopersGroup(project: XdProject): XdUserGroup
    fun findOrCreateAdminsGroup(project: XdProject): XdUserGroup
}

val importGroupApi: ImportGroupApi get() {
    return ServiceLocator.getBean("importGroupApi") as ImportGroupApi
}
