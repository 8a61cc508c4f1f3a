/*
 * Stores what an import plugin learns about projects in its configuration: the offered projects as
 * JSON, the chosen projects and their external-id links, and a per-project issue command. Project
 * lists go through readProjects and toJson. Rebinding rebuilds the chosen list from the stored
 * offered list, so storeAsAvailableProjects must have run first for that list to be filled.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.misc.toJson
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportProjectProgress
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.scripts.service.PluginUsageService

import kotlinx.dnq.query.asSequence

import org.springframework.stereotype.Service

@Service
class PluginUsageServiceImpl : PluginUsageService {
    override fun storeAsAvailableProjects(configuration: XdPluginConfiguration, bindings: List<Triple<String?, String?, XdProject?>>) {
        // Entries lacking an id or a name are dropped, and the XdProject in the triple is ignored;
        // ("10", "Alpha", p) becomes ProjectInfo("10", "Alpha", "Alpha").
        val projectInfos = bindings.filter { it.first != null }.filter { it.second != null }.map { it ->
            val name = it.second ?: it.first!!
            ProjectInfo(it.first!!, name, name)
        }
        configuration.setParameter(AVAILABLE_PROJECTS_PARAM_NAME, projectInfos.toJson())
    }

    override fun rewriteProjectsBindings(configuration: XdPluginConfiguration, bindings: Map<String, XdProject?>) {

        configuration.removeParameter(PROJECTS_TO_IMPORT_PARAM_NAME)
        val projectsJSON = configuration.getTypedParameter<String>(AVAILABLE_PROJECTS_PARAM_NAME)
        if (projectsJSON != null) {
            val projects = projectsJSON.readProjects()
            // Binding keys count even when their project is null; if parsing yields null, null is
            // stored.
            val list = projects?.filter { bindings.keys.contains(it.id) }
            configuration.setParameter(PROJECTS_TO_IMPORT_PARAM_NAME, list?.toJson())
        }

        // Clearing every existing link before applying the new ones unlinks projects missing from
        // bindings; doing this afterwards would wipe the new links.
        XdProject.all().asSequence().filter { it.getExternalId(configuration) != null }.forEach { it.setExternalId(null, configuration) }
        for ((externalId, xdProject) in bindings) {
            xdProject?.setExternalId(externalId, configuration)
        }
    }

    override fun storeAsProjectCommands(configuration: XdPluginConfiguration, commands: Map<XdProject, String>) {
        // Other configuration types are silently skipped.
        if (configuration is XdImportConfiguration) {
            for ((xdProject, command) in commands) {
                // Each project gets one issue-progress record for this configuration, which is
                // reused or created, and then holds the command.
                XdImportProjectProgress
                        .findOrCreate(configuration, xdProject, DocType.ISSUE)
                        .command = command
            }
        }
    }
}
