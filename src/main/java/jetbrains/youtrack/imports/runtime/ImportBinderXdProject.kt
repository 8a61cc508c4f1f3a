/*
 * Binds an imported Project to a persisted XdProject. It first reuses a project from the import's
 * project cache, then one already bound by external id under the plugin configuration, and only
 * otherwise builds a new one from a project template. Projects found by id or newly built are put
 * in the cache and, unless archived, get the plugin attached when it carries workflow rules.
 * Unique names and keys are chosen by querying existing projects. Two top-level helpers look
 * projects up by external id for a configuration.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.persistent.defaultProjectTemplate
import jetbrains.charisma.persistent.project.ProjectTemplate
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.ProjectType
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.findUniqueName
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.misc.unforbidProjectKey
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.attach
import jetbrains.youtrack.scripts.persistent.currentConfiguration
import jetbrains.youtrack.scripts.persistent.effectiveParent
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import jetbrains.youtrack.spring.runtime.ServiceLocator
import jetbrains.youtrack.timetracking.persistence.timeTrackingSettings
import jetbrains.youtrack.workflow.model.Rule
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.isEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.findByExternalId
import kotlinx.dnq.query.asSequence

object ImportBinderXdProject : ImportBinder<Project, XdProject> {

    /**
     * Uses the current plugin configuration, so a caller must run inside an import that has one
     * set.
     */
    override fun findOrCreateXdEntity(value: Project): XdProject {
        return findOrCreateXdEntity(value, currentConfiguration)
    }

    private fun findOrCreateXdEntity(value: Project, pluginConfig: XdPluginConfiguration): XdProject {
        importProjectLogger.trace { "Project lookup: ${value.hr}" }
        // A cache hit returns at once, so the plugin is not attached again and the external id is
        // not checked again.
        val cachedXdProject = findCachedProject(value)
        if (cachedXdProject != null) {
            importProjectLogger.trace { "Found project in cache ${value.hr} -> ${cachedXdProject.info}" }
            return cachedXdProject
        }
        val boundXdProject = findProjectByExternalId(value.id, pluginConfig)
        if (boundXdProject != null) {
            boundXdProject.attachPlugin(pluginConfig)
            boundXdProject.putProjectToCache(value)
            importProjectLogger.trace { "Found project bound by external id ${value.hr} -> ${boundXdProject.info}" }
            return boundXdProject
        }
        // Pending changes are flushed before the new project is built and the uniqueness queries
        // run.
        flush()
        val newXdProject = createNewXdProject(value, pluginConfig)
        // Throws if the project already holds a different non-empty external id for this
        // configuration, before setExternalId would overwrite it.
        newXdProject.assertExternalId(value, pluginConfig)
        newXdProject.setExternalId(value.id, pluginConfig)
        newXdProject.attachPlugin(pluginConfig)
        newXdProject.putProjectToCache(value)
        importPersistenceLogger.info { "Created new project ${value.hr} -> ${newXdProject.info}" }
        return newXdProject
    }

    private fun XdProject.attachPlugin(pluginConfig: XdPluginConfiguration) {
        // Archived projects never get the plugin attached.
        if (!archived) {
            val plugin = pluginConfig.plugin
            // Each plugin entry is resolved through the loaded scripting objects. Entries that are
            // not loaded are dropped, and only Rule instances are kept.
            val rules = plugin
                .entries
                .toList()
                .map { loadedPluggableObjectsLocal.scriptingObjects[it] }
                .filterNotNull()
                .map { it.pluggableObject }
                .filter { Rule::class.java.isAssignableFrom(it::class.java) }
                .map { it as Rule }
            if (rules.isNotEmpty()) {
                // The plugin is attached only when it holds at least one loaded rule, and the new
                // attachment inherits the configuration's effective parent.
                plugin.attach(this).parentConfiguration = pluginConfig.effectiveParent
            }
        }
    }

    private fun findCachedProject(value: Project): XdProject? {
        return schema.projectsCache.getXdProject(value)
    }

    private fun XdProject.putProjectToCache(value: Project) {
        schema.projectsCache.putXdProject(value, this)
    }

    private fun createNewXdProject(value: Project, pluginConfig: XdPluginConfiguration): XdProject {
        // The lead goes through the user binder, so it is reused or created like any other
        // imported user.
        val lead = ImportBinderXdUser(null).findOrCreateXdEntity(value.lead)
        val uniqueName = findUniqueProjectName(value.name)
        val uniqueKey = findUniqueProjectKey(value.key)
        val template = defineProjectTemplate(value)
        val newProject = template.projectBuilder
            .withName(uniqueName)
            .withShortName(uniqueKey)
            .withDescription(value.description)
            .withLeader(lead)
            .buildProject()

        // Flushing first lets the import listeners see the persisted project.
        flush()
        entityImportListeners.notifyListeners(newProject)

        // Time tracking is enabled for every project created here, whatever the template sets.
        newProject.timeTrackingSettings.enabled = true

        flush()

        // The archived flag is applied last and only when the source gives one. A null value keeps
        // the template's default.
        if (value.archived != null) {
            newProject.archived = value.archived
        }

        return newProject
    }

    private fun defineProjectTemplate(value: Project): ProjectTemplate {
        return when (value.type) {
            // The help desk template is fetched from Spring by bean name, and the cast fails if
            // that bean is not a ProjectTemplate.
            ProjectType.HELP_DESK -> ServiceLocator.getBean("helpdeskProjectTemplate") as ProjectTemplate
            ProjectType.DEFAULT -> defaultProjectTemplate
        }
    }

    private fun XdProject.assertExternalId(value: Project, pluginConfig: XdPluginConfiguration) {
        val oldExternalId = getExternalId(pluginConfig)
        val newExternalId = value.id
        // For example, a stored id "A-1" with an incoming id "A-2" throws. A null, empty or equal
        // stored id passes.
        if (!oldExternalId.isNullOrEmpty() && oldExternalId != newExternalId) {
            throw createException(null, "ImportProcedure.Error_processing_project_{0}_a_project_with_same_key_already_exists_and_is_linked_to_foreign_project_with_id_{1}", value.key, value.id)
        }
    }

    // picks a key that no existing project uses yet
    private fun findUniqueProjectKey(key: String): String {
        // Uniqueness is checked against shortName after unforbidProjectKey has rewritten the key.
        val unforbiddenKey = unforbidProjectKey(key)
        val uniqueKey = findUniqueName(unforbiddenKey, localizer.localizedMsg("EntitiesImporter.project")) { name ->
            XdProject.query(XdProject::shortName eq name).isEmpty
        }
        // The comparison is against the rewritten key, so a key that was only rewritten by
        // unforbidProjectKey is not logged.
        if (uniqueKey != unforbiddenKey) {
            importProjectLogger.trace { "Found unique project key '${uniqueKey}' instead of '${key}'" }
        }
        return uniqueKey
    }

    // picks a name that no existing project uses yet
    private fun findUniqueProjectName(name: String): String {
        val unforbiddenName = unforbid(name)
        val uniqueName = findUniqueName(unforbiddenName, localizer.localizedMsg("EntitiesImporter.project")) { name ->
            XdProject.query(XdProject::name eq name).isEmpty
        }
        // This compares with the raw name, so unlike the key case, a name that was only rewritten
        // by unforbid is also logged.
        if (uniqueName != name) {
            importProjectLogger.trace { "Found unique name '${uniqueName}' instead of '${name}'" }
        }
        return uniqueName
    }

}

/**
 * Projects with no external id for the configuration are left out. If two projects share an id,
 * toMap keeps the last one.
 */
fun findBoundProjects(configuration: XdImportConfiguration): Map<String, XdProject> {
    // projects having a plugged data container of the import's plugin, keyed by their external id
    return XdProject.query(
        LinksEqualDecorator(
            "pluggedDataContainers",
            XdPluggedDataContainer::plugin eq configuration.plugin,
            XdPluggedDataContainer.entityType
        )
    ).asSequence().mapNotNull { project ->
        project.getExternalId(configuration)?.let { boundExternalId -> boundExternalId to project }
    }.toMap()
}

/**
 * A removed project is treated as unbound, so the caller goes on to create a new project.
 */
internal fun findProjectByExternalId(externalId: String, configuration: XdPluginConfiguration): XdProject? {
    return XdProject.findByExternalId(externalId, configuration = configuration)?.let { externalIdProject ->
        if (!externalIdProject.isRemoved) {
            externalIdProject
        } else {
            importProjectLogger.trace { "Skipped project bound by externalId '$externalId': ${externalIdProject.info}, since it's removed" }
            null
        }
    }
}
