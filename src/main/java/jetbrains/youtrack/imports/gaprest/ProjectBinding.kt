/*
 * Describes one external project of an import configuration for REST output. It reports the
 * project's external id, the local project it is bound to or would match, whether it is bound, and
 * whether it is selected for import. Properties are published through readOnlyDelegate, and
 * project lookups go through a per-request bound-projects cache. All three constructor arguments
 * must be supplied before any property is read, otherwise the private getters throw.
 */
package jetbrains.youtrack.imports.gaprest

import com.fasterxml.jackson.annotation.JsonIgnore

import jetbrains.charisma.main.toSet
import jetbrains.charisma.persistent.Project
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.runtime.PROJECTS_TO_IMPORT_PARAM_NAME

open class ProjectBinding @Suppress("UNUSED") constructor(
    @JsonIgnore private val _importConfiguration: ImportConfiguration? = null,
    @JsonIgnore private val _projectInfo: ProjectInfo? = null,
    @JsonIgnore private val _boundProjectsCache: PerRequestBoundProjectsCache? = null
) : DelegateProvider<ProjectBinding>() {
    val externalId by readOnlyDelegate { projectInfo.id }
    /**
     * Prefers the project already bound by external id and falls back to one suggested by external
     * key. The result is null when neither exists.
     */
    val target by readOnlyDelegate { (boundXdProject ?: suggestedXdProject)?.let { XodusDatabase.wrap(Project::class.java, it.entity) } }
    /**
     * With no target project there is nothing to restrict, so access defaults to true.
     */
    protected open val isAccessible: Boolean get() = target?.canAccess() ?: true
    val bound by readOnlyDelegate { boundXdProject != null }

    @RestInternal
    val boundBy by readOnlyDelegate { boundProjectsCache.findConfiguration(projectInfo.id)?.let { XodusDatabase.wrap(ImportConfiguration::class.java, it.entity) } }
    /**
     * A bound project always counts as selected. Otherwise the projects-to-import parameter is
     * parsed, and the result is whether its ids contain this project's id. A missing parameter
     * yields false.
     */
    val selected by readOnlyDelegate {
        if (boundXdProject != null) true
        else importConfiguration.xdEntity.getTypedParameter<String>(PROJECTS_TO_IMPORT_PARAM_NAME)?.readProjects()?.toSet { it.id }?.contains(projectInfo.id)
            ?: false
    }

    @get:JsonIgnore
    private val boundXdProject by lazy(LazyThreadSafetyMode.NONE) { XdProject.suggestByExternalId(projectInfo.id, boundProjectsCache) }

    @get:JsonIgnore
    private val suggestedXdProject by lazy(LazyThreadSafetyMode.NONE) {
        XdProject.suggestByExternalKey(externalKey = projectInfo.key, boundProjectCache = boundProjectsCache)
    }

    /**
     * Combines both ids, so configuration "c1" and project "p7" give "c1-p7".
     */
    val id get() = importConfiguration.id + "-" + projectInfo.id

    // Each getter throws when the binding was created without the corresponding constructor argument
    private val importConfiguration get() = _importConfiguration ?: throw IllegalArgumentException("Not initialised pluginUsage parameter")
    private val projectInfo get() = _projectInfo ?: throw IllegalArgumentException("Not initialised projectInfo parameter")
    private val boundProjectsCache: PerRequestBoundProjectsCache get() = _boundProjectsCache ?: throw IllegalArgumentException("Not initialised boundProjectsCache parameter")
}
