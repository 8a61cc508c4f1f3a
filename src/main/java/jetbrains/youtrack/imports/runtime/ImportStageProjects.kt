/*
 * Decides which projects to import, fetches each one from the client and registers it in the
 * schema, and binds each to a local project. It then records a count in the plugin configuration
 * and imports issues and articles project by project.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.toSet
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.scripts.persistent.getExternalId
import kotlinx.dnq.query.asSequence

internal object ImportStageProjects : ImportStage {

    override val name: String
        get() = "Import projects"

    override fun execute() {
        // A project list stored in the import parameters takes precedence; when it is absent,
        // every project the client offers is used.
        val projectInfoList = importContext.parameters.loadValue(PROJECTS_TO_IMPORT_PARAM_NAME)?.toString()?.let { readProjects(it) }?.also {
            importLogger.info { "Stored project keys are ${it.joinToString { it.key }}" }
        } ?: client.projects.also { projectsInfo ->
            importLogger.info { "Obtained [all available] project keys: ${projectsInfo.joinToString { it.key }}" }
        }

        val projects = projectInfoList.map {
            client.getProject(it).also { foreignXdProject ->
                importLogger.debug { "Retrieved ${foreignXdProject.hr}" }
                schema.projects.put(foreignXdProject.id, foreignXdProject)
            }
        }

        val projectBindings = projects.associateWith { processProject(it) }
        transactional {
            // Holds the external IDs of all local projects after binding.
            val beforeCount = XdProject.all().asSequence().mapNotNull { it.getExternalId() }.toSet()
            val paramsProjects = importContext.pluginConfiguration.getTypedParameter<String>(PROJECTS_TO_IMPORT_PARAM_NAME)
                ?.let { readProjects(it) }?.toSet { it.id } ?: emptySet()
            // Counts local projects whose external ID matches a project ID chosen in the plugin
            // configuration. With no parameter the set is empty and 0 is stored.
            val explicitlyChosenCount = beforeCount.intersect(paramsProjects).size
            importContext.pluginConfiguration.setParameter(IMPORTED_PROJECTS_CTX_KEY, explicitlyChosenCount.toString())
        }

        projectBindings.forEach {
            processDocumentsInProject(it.key, it.value, DocType.ISSUE)
            processDocumentsInProject(it.key, it.value, DocType.ARTICLE)
        }
    }
}
