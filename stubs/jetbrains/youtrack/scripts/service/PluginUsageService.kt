// Stand-in for the host's service that plugins implement to bind projects to their configurations.
package jetbrains.youtrack.scripts.service

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration

interface PluginUsageService {
    /** Stores the source's projects (external id, name, bound project) as the available ones. */
    fun storeAsAvailableProjects(configuration: XdPluginConfiguration, bindings: List<Triple<String?, String?, XdProject?>>)

    /** Binds each external project id to a project. */
    fun rewriteProjectsBindings(configuration: XdPluginConfiguration, bindings: Map<String, XdProject?>)

    fun storeAsProjectCommands(configuration: XdPluginConfiguration, commands: Map<XdProject, String>)
}
