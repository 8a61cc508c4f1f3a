/*
 * Removes duplicate project bindings left by imports, where several projects carry the same
 * external id under one import's root configuration. For each import configuration, projects are
 * grouped by external id, one project per group is kept, and every other project in the group has
 * its imported content unbound. Unbinding deletes the external references held in the entities'
 * plugged data containers and lowers the import's created-entity counters to match. After that,
 * the project's progress records are deleted. Once all configurations are processed, the
 * refactoring is marked applied.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.charisma.customfields.persistence.fields
import jetbrains.exodus.query.LinkNotNull
import jetbrains.youtrack.article.persistent.attachments
import jetbrains.youtrack.article.persistent.comments
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportCycleProjectProgress
import jetbrains.youtrack.imports.persistence.XdImportProjectProgress
import jetbrains.youtrack.persistent.attachments
import jetbrains.youtrack.persistent.comments
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdExternalReference
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.effectiveParent
import jetbrains.youtrack.timetracking.persistence._workItems
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.lastOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import mu.KLogging
import org.springframework.core.Ordered

class RefactoringDetachImportProjectDuplicates : XdRefactoring(), Ordered {

    companion object : KLogging()

    override val name: String
        get() =   "Detach import project duplicates"

    /**
     * Spring's Ordered contract, which uses this value to rank this refactoring against others
     * that also implement it.
     */
    override fun getOrder(): Int = 1

    override fun apply() {
        for (importConfiguration in XdImportConfiguration.all().toList()) {
            detachDuplicateProjects(importConfiguration)
        }
        markApplied()
    }

    /**
     * Name of the link from a plugged data container to its owning project; container queries use
     * it to find project containers and to reach the project.
     */
    private val projectBackwardLinkName get() = XdPluggedDataContainer.getBackwardLinkName(XdProject)

    private fun detachDuplicateProjects(importConfiguration: XdImportConfiguration) {
        // Only containers linked to a project and owned by this import's plugin are considered.
        val pluginProjectContainers = XdPluggedDataContainer
                .query(LinkNotNull(projectBackwardLinkName) and (XdPluggedDataContainer::plugin eq importConfiguration.plugin))
                .toList()

        // External references are matched against the effective parent, not the import
        // configuration itself.
        val rootConfiguration = importConfiguration.effectiveParent

        // Insertion order keeps groups in the order their first container was listed.
        val externalIdToProjects = LinkedHashMap<String, MutableList<XdProject>>()

        pluginProjectContainers.forEach { pluggedDataContainer ->
            val project = pluggedDataContainer.entity.getLink(projectBackwardLinkName)?.toXd<XdProject>() ?: return@forEach

            val externalReferences = pluggedDataContainer.externalReferences
            // Only the first reference for the root configuration is used; containers without one
            // are never grouped, so their projects are left alone.
            val externalId = externalReferences.query(XdExternalReference::configuration eq rootConfiguration).firstOrNull()?.id
            if (externalId != null) {
                externalIdToProjects.getOrPut(externalId) { mutableListOf() }.add(project)
            }
        }
        externalIdToProjects.forEach { (externalId, projects) ->
            detachDuplicatesFromImport(importConfiguration, rootConfiguration, externalId, projects)
        }
    }

    private fun detachDuplicatesFromImport(
            importConfiguration: XdImportConfiguration,
            rootConfiguration: XdAbstractPluginConfiguration,
            externalId: String,
            duplicateProjects: List<XdProject>) {
        // A group of one project has no duplicates.
        if (duplicateProjects.size <= 1) return
        // the project with the lowest local id is kept, the others are detached
        val projectToKeep = duplicateProjects.minBy { it.entity.id.localId }
        (duplicateProjects - setOf(projectToKeep)).forEach { projectToDetach ->
            logger.info { "$name: project [${projectToDetach.xdId}:${projectToDetach.shortName}] bound by external id [$externalId] in [${importConfiguration.xdId}:${rootConfiguration.xdId}]" }
            detachProjectFrom(projectToDetach, importConfiguration, rootConfiguration)
        }
    }

    private fun detachProjectFrom(project: XdProject, importConfig: XdImportConfiguration, rootConfig: XdAbstractPluginConfiguration) {
        val refName = name
        val issues = project.issues.toList()
        val articles = project.articles.toList()
        var detachedIssues = 0
        var detachedArticles = 0
        // A counter rises only when detachIssueFrom reports that the issue's own reference was
        // removed.
        issues.processInBatches("$refName: processed %d issues") { issue ->
            if (detachIssueFrom(issue, importConfig, rootConfig)) detachedIssues++
        }
        articles.processInBatches("$refName: processed %d articles") { article ->
            if (detachArticleFrom(article, importConfig, rootConfig)) detachedArticles++
        }
        // Counters drop only by the issues and articles that had a reference removed.
        decreaseParam(importConfig, "issuesCreated", detachedIssues)
        decreaseParam(importConfig, "articlesCreated", detachedArticles)

        // The project's own reference is removed after its issues and articles.
        detachFrom(project, rootConfig)

        val projectFields = project.fields.toList()
        for (projectField in projectFields) {
            detachFrom(projectField, rootConfig)
        }
        logger.info { "$refName: processed ${projectFields.size} project fields" }

        // Reference removals are flushed before the progress records are deleted, and the
        // deletions are flushed in turn.
        flush()

        // At most one progress entry for this project is deleted here.
        importConfig.projectProgresses.firstOrNull(XdImportProjectProgress::project eq project)?.delete()
        // Only the most recent cycle is searched; progress entries in earlier cycles are kept.
        importConfig.cycles.lastOrNull()?.projectProgresses?.firstOrNull(XdImportCycleProjectProgress::project eq project)?.delete()

        flush()
    }

    /**
     * Returns true when at least one external reference for the configuration was deleted from the
     * entity's containers.
     */
    private fun <E : XdEntity> detachFrom(xdEntity: E, configuration: XdAbstractPluginConfiguration): Boolean {
        var detached = false
        // Filtering is by plugin, so a container may also hold references for other configurations
        // of the same plugin.
        val dataContainers = xdEntity.entity.getLinks("pluggedDataContainers").asQuery(XdPluggedDataContainer).query(XdPluggedDataContainer::plugin eq configuration.plugin)
        for (pluggedDataContainer in dataContainers.toList()) {
            for (externalRef in pluggedDataContainer.externalReferences.query(XdExternalReference::configuration eq configuration).toList()) {
                externalRef.delete()
                detached = true
            }
            // A container that still holds references for other configurations is kept. An emptied
            // container is deleted and the entity's link to it is cleared.
            if (pluggedDataContainer.externalReferences.isEmpty()) {
                pluggedDataContainer.delete()
                xdEntity.entity.setLink("pluggedDataContainers", null)
            }
        }
        return detached
    }

    private fun detachIssueFrom(issue: XdIssue, importConfig: XdImportConfiguration, rootConfig: XdAbstractPluginConfiguration): Boolean {
        // Each comment whose reference was removed lowers commentsCreated by one.
        decreaseParam(importConfig, "commentsCreated", issue.comments.toList().map { detachFrom(it, rootConfig) }.count { it })

        // Attachments and work items are unbound, but their results feed no counter.
        issue.attachments.asSequence().forEach { attachment ->
            detachFrom(attachment, rootConfig)
        }
        issue._workItems.toList().forEach { workItem ->
            detachFrom(workItem, rootConfig)
        }

        // The result tells detachProjectFrom whether to count this issue.
        return detachFrom(issue, rootConfig)
    }

    private fun detachArticleFrom(article: XdArticle, importConfig: XdImportConfiguration, rootConfig: XdAbstractPluginConfiguration): Boolean {
        // Same accounting as for issue comments.
        decreaseParam(importConfig, "commentsCreated", article.comments.toList().map { detachFrom(it, rootConfig) }.count { it })
        article.attachments.asSequence().forEach { attachment ->
            detachFrom(attachment, rootConfig)
        }
        return detachFrom(article, rootConfig)
    }

    private fun decreaseParam(importConfig: XdImportConfiguration, paramName: String, detachedCount: Int) {
        // A zero count leaves the parameter untouched.
        if (detachedCount <= 0) {
            return
        }

        // A missing parameter is skipped. Example: a stored "5" less 3 is stored as "2", and "2"
        // less 3 floors at 0, which is stored as null rather than "0".
        importConfig.getParameter(paramName)?.toString()?.toInt()?.let { oldEntities ->
            val newEntities = maxOf(oldEntities - detachedCount, 0)
            val newEntitiesParam = if (newEntities > 0) newEntities.toString() else null
            importConfig.setParameter(paramName, newEntitiesParam)
        }
    }
}
