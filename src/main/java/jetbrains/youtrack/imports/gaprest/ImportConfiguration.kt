/*
 * Exposes an import configuration as a REST entity backed by an XdImportConfiguration, translating
 * between a flat list of name/value parameters and the configuration's stored setting
 * declarations. Reads build the parameter list from resolved setting values plus the client script
 * name. Writes either delete the plugged data, bind a new configuration to a plugin entry, or
 * store each parameter through settingResolvers. Project bindings are parsed from the stored
 * available-projects JSON and share a per-request bound-projects cache. updateFrom writes flags,
 * parameters and bindings first and applies state last, so any start or stop happens after the
 * other changes are stored.
 */
package jetbrains.youtrack.imports.gaprest

import javax.ws.rs.BadRequestException

import jetbrains.charisma.main.noopSecurityFilter
import jetbrains.charisma.main.toSet
import jetbrains.charisma.persistent.Project
import jetbrains.charisma.persistent.gapContextLazy
import jetbrains.gap.resource.Entity
import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.apply
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.PropertyMetaData
import jetbrains.gap.resource.metadata.boolean
import jetbrains.gap.resource.metadata.delegate
import jetbrains.gap.resource.metadata.readOnlyDelegate
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.RestInternal
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.util.findSecured
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.misc.toJson
import jetbrains.youtrack.imports.model.PluginUsageState
import jetbrains.youtrack.imports.model.isRunning
import jetbrains.youtrack.imports.model.pendingPluginUsages
import jetbrains.youtrack.imports.model.start
import jetbrains.youtrack.imports.model.stop
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.runtime.AVAILABLE_PROJECTS_PARAM_NAME
import jetbrains.youtrack.imports.runtime.PROJECTS_TO_IMPORT_PARAM_NAME
import jetbrains.youtrack.scripts.gaprest.app.settingResolvers
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration

import kotlin.reflect.KProperty

import kotlinx.dnq.toXd

/**
 * Readable only by users holding ADMIN_READ_APP; every property below reads from or writes to the
 * wrapped xdEntity.
 */
open class ImportConfiguration : DatabaseEntity(), Secured {
    var enabled by boolean()
    var continuous by boolean()
    /**
     * Settings whose resolved value is null are skipped, and every value is turned into a string;
     * for example, declarations url (set) and token (unset) yield two parameters, url and
     * clientScriptFullName.
     */
    var parameters: Collection<PluginUsageParameter> by delegate {
        object : PropertyDelegate<ImportConfiguration, Collection<PluginUsageParameter>>() {
            override fun getValue(thisRef: ImportConfiguration, property: KProperty<*>): Collection<PluginUsageParameter> {
                val xdConfiguration = thisRef.xdEntity
                return mutableMapOf<String, Any?>().apply {
                    xdConfiguration.findAllParameterDeclarations().forEach {
                        settingResolvers.getSettingValue(it, xdConfiguration, null)?.let { settingValue -> this[it.name] = settingValue }
                    }
                    // Written after the declared settings, so it replaces any declared setting
                    // with the same name.
                    this[CLIENT_SCRIPT_PARAMETER_NAME] = xdConfiguration.clientEntry.fullName.toString()
                }.map { (key, value) -> PluginUsageParameter().apply { this.name = key; this.value = value.toString() } }
            }

            override fun setValue(thisRef: ImportConfiguration, property: KProperty<*>, value: Collection<PluginUsageParameter>) {
                val xdConfiguration = thisRef.xdEntity
                // An empty list on a saved configuration removes its plugged data; on a new
                // configuration it falls through to the else branch, which then finds nothing to
                // do.
                if (value.isEmpty() && xdConfiguration.isNew.not()) {
                    XdPluggedDataContainer.find(xdConfiguration, xdConfiguration.plugin)?.delete()
                } else {
                    val clientScriptParam = value.find { it.name == CLIENT_SCRIPT_PARAMETER_NAME }
                    if (clientScriptParam != null) {
                        // Only a new configuration may choose its plugin; the optional url
                        // parameter, or null when absent, is passed on to
                        // initUmbrellaConfiguration.
                        if (xdConfiguration.isNew) {
                            val fullName = clientScriptParam.value
                                    ?: throw BadRequestException("Value of the parameter clientScriptFullName is null")
                            val entry = XdPluginEntry.findByFullName(fullName)
                                    ?: throw BadRequestException("Can not find plugin entry with name $fullName")
                            val url = value.firstOrNull { it.name == "url" }?.value
                            xdConfiguration.plugin = entry.plugin
                            xdConfiguration.clientEntry = entry
                            xdConfiguration.initUmbrellaConfiguration(xdConfiguration.plugin, url)
                        } else {
                            // For a saved configuration, the client script parameter only passes
                            // if it repeats the current entry's full name.
                            if (xdConfiguration.clientEntry.fullName.toString() != clientScriptParam.value) {
                                throw BadRequestException("Can not change plugin of an existing configuration")
                            }
                        }
                    }
                    // A declaration is created for an unknown name, but a parameter whose
                    // declaration belongs to a different attribute scope is silently skipped.
                    value.filter { it.name != CLIENT_SCRIPT_PARAMETER_NAME }.forEach { parameter ->
                        val declaration = xdConfiguration.findOrCreateParamDeclaration(parameter.name)
                        if (declaration.scope != null && declaration.scope != xdConfiguration.attributeScope) return@forEach
                        settingResolvers.setSettingValue(declaration, xdConfiguration, parameter.value)
                    }
                }
            }

            /**
             * The delegate keeps no per-metadata state, so the same instance serves any metadata.
             */
            override fun cloneWith(meta: PropertyMetaData<ImportConfiguration, Collection<PluginUsageParameter>>): PropertyDelegate<ImportConfiguration, Collection<PluginUsageParameter>> {
                return this
            }
        }
    }.filter(noopSecurityFilter())
    /**
     * A missing available-projects parameter yields an empty list; sorting through a set keyed on
     * id also collapses entries that share an id into one binding.
     */
    open val bindings: List<ProjectBinding> by readOnlyDelegate {
        xdEntity.getTypedParameter<String>(AVAILABLE_PROJECTS_PARAM_NAME)
                ?.run { readProjects(this) }
                .orEmpty()
                .toSortedSet(kotlin.Comparator { o1, o2 -> o1.id.compareTo(o2.id) })
                .map { ProjectBinding(this, it, boundProjectsCache) }
    }

    /**
     * Mirrors hasSiblings() of the same per-request cache that the bindings receive.
     */
    @RestInternal
    open val shared by readOnlyDelegate { boundProjectsCache.hasSiblings() }
    /**
     * Built lazily at most once per gap context, so all bindings and shared in one request see the
     * same cache.
     */
    @Suppress("LeakingThis")
    private val boundProjectsCache: PerRequestBoundProjectsCache by gapContextLazy { PerRequestBoundProjectsCache(xdEntity) }
    /**
     * Merges the in-memory pending state with the persisted running flag.
     */
    var state: PluginUsageState by delegate {
        object : PropertyDelegate<ImportConfiguration, PluginUsageState>() {
            override fun getValue(thisRef: ImportConfiguration, property: KProperty<*>): PluginUsageState {
                val thisXd = thisRef.xdEntity
                val inMemoryState = pendingPluginUsages.getState(thisXd)
                val isRunning = thisXd.isRunning()
                // Checked in order: an in-memory STOPPING wins even while running, and STARTING is
                // reported only until the run begins; for example, pending STARTING with isRunning
                // true gives RUNNING.
                return when {
                    // not yet running but pending for start
                    inMemoryState == PluginUsageState.STARTING && isRunning.not() -> PluginUsageState.STARTING
                    // actively stopping - wait for completion
                    inMemoryState == PluginUsageState.STOPPING -> PluginUsageState.STOPPING
                    // running
                    isRunning -> PluginUsageState.RUNNING
                    // stopped earlier
                    else -> PluginUsageState.IDLE
                }
            }

            /**
             * The pending mark is cleared on every write; RUNNING and IDLE only clear it and
             * neither start nor stop anything.
             */
            override fun setValue(thisRef: ImportConfiguration, property: KProperty<*>, value: PluginUsageState) {
                val thisXd = thisRef.xdEntity
                // always resolve pending state automatically
                pendingPluginUsages.notPending(thisXd)
                when (value) {
                    PluginUsageState.STARTING -> thisXd.start()
                    PluginUsageState.STOPPING -> thisXd.stop()
                    else -> {}
                }
            }
        }
    }

    /**
     * Converted from the raw entity on every access rather than cached.
     */
    override val xdEntity: XdImportConfiguration get() = entity.toXd()

    override fun isAccessible(): Boolean {
        return security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP)
    }

    /**
     * Parameters are applied before bindings because a new configuration gets its plugin and
     * umbrella configuration while its parameters are written.
     */
    override fun updateFrom(that: Entity<*>) {
        apply(that, ImportConfiguration::enabled)
        apply(that, ImportConfiguration::continuous)
        apply(that, ImportConfiguration::parameters)
        // Bindings are processed only when the incoming entity supplies them and is itself an
        // ImportConfiguration.
        if (that.provides(ImportConfiguration::bindings) && that is ImportConfiguration) {
            // selected bindings that are free or already bound to this configuration
            val selectedInConfigurationBindings = that.bindings
                    .filter { binding -> binding.provides(ProjectBinding::selected) && binding.selected }
                    .filter { binding ->
                        val boundById = binding.boundBy?.id
                        // Bindings already bound to another configuration are dropped without an
                        // error.
                        boundById == null || boundById == xdEntity.xdId
                    }
            selectedInConfigurationBindings
                    .filter { it.target != null }
                    .forEach {
                        // A target project that cannot be found through the secured lookup rejects
                        // the whole request.
                        val project = it.target?.findSecured() ?: throw BadRequestException()

                        val thisExternalId = jetbrains.youtrack.scripts.persistent.getExternalId(project.xdEntity, xdEntity)
                        val thatExternalId = it.externalId
                        // A project already mapped to a different external id for this
                        // configuration is rejected; a matching id or no id lets setExternalId
                        // proceed.
                        if (thisExternalId != null && thisExternalId != thatExternalId) {
                            throw BadRequestException()
                        }
                        jetbrains.youtrack.scripts.persistent.setExternalId(project.xdEntity, thatExternalId, xdEntity)
                    }

            // Selected bindings without a target are included here too, so their external ids
            // still reach the projects-to-import list.
            updateProjectsToImportParameter(xdEntity, selectedInConfigurationBindings.toSet { it.externalId })
        }
        // Applied last, after the parameters and project selection have been written.
        apply(that, ImportConfiguration::state)
    }

    /**
     * Keeps the available entries whose id is selected; for example, available A, B and C with
     * selected {B, X} store [B], and a missing available list stores null.
     */
    private fun updateProjectsToImportParameter(xd: XdPluginConfiguration, selectedIds: Set<String>) {
        val newStoredProjectInfos = xd.getTypedParameter<String>(AVAILABLE_PROJECTS_PARAM_NAME)
                ?.run { readProjects(this) }
                ?.filter { selectedIds.contains(it.id) }
        xd.setParameter(PROJECTS_TO_IMPORT_PARAM_NAME, newStoredProjectInfos?.let { toJson(it) })
    }
}
