/*
 * Cleans up import bookkeeping when a project is deleted. It goes through each non-removed import
 * configuration in batches and finds the project's external id for that configuration. If the id
 * is found, it removes the id from the stored projects-to-import JSON list. Only when an entry was
 * actually removed does it lower the stored imported-projects counter.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.misc.toJson
import jetbrains.youtrack.imports.runtime.IMPORTED_PROJECTS_CTX_KEY
import jetbrains.youtrack.imports.runtime.PROJECTS_TO_IMPORT_PARAM_NAME
import jetbrains.youtrack.persistent.listeners.ProjectDeleteHandler
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.getExternalId
import org.springframework.stereotype.Component
import kotlinx.dnq.query.toList

@Component
class ImportProjectDeleteHandler : ProjectDeleteHandler {
    override fun handleDelete(project: XdProject) {
        // Removed configurations are filtered out in memory after every configuration has been
        // loaded.
        val configurations = XdImportConfiguration.all().toList().filter { !it.isRemoved }

        // Configurations for which the project has no external id are skipped.
        processInBatches(configurations, maxTransactionDuration = 5) {
            val externalId = project.getExternalId(it)
            if (externalId != null) {
                val containsProject = updateProjectsToImportParameter(it, externalId)
                if (containsProject) {
                    decreaseImportedProjectsParameter(it)
                }
            }
        }
    }

    private fun decreaseImportedProjectsParameter(configuration: XdPluginConfiguration) {
        // The counter is kept as a string: "3" becomes "2", while "1" or a non-numeric value
        // becomes null, which clears it.
        configuration.getTypedParameter<String>(IMPORTED_PROJECTS_CTX_KEY)?.let { oldImportedProjects ->
            configuration.setParameter(IMPORTED_PROJECTS_CTX_KEY, oldImportedProjects.toIntOrNull()?.let { it - 1 }?.takeIf { it > 0 }?.toString())
        }
    }

    private fun updateProjectsToImportParameter(configuration: XdPluginConfiguration, externalId: String): Boolean {
        val oldProjectsToImportStringifiedJson = configuration.getTypedParameter<String>(PROJECTS_TO_IMPORT_PARAM_NAME)
        val oldStoredProjectInfos = oldProjectsToImportStringifiedJson?.readProjects()
        val newStoredProjectInfos = oldStoredProjectInfos?.filter { it.id != externalId }

        // The sizes differ only if some entry had this id, for example 3 stored projects with one
        // match leave 2 and return true. If the parameter is absent, both sizes are null and
        // nothing is written.
        if (oldStoredProjectInfos?.size != newStoredProjectInfos?.size) {
            configuration.setParameter(PROJECTS_TO_IMPORT_PARAM_NAME, newStoredProjectInfos?.toJson())
            return true
        }
        return false
    }

}
