/*
 * Stores an import configuration for a plugin, with flags for continuous import and no client
 * entry, links to its import cycles and per-project progress, and at most one client entry.
 * Creating one through new first runs the base initialization. It then declares the shared url,
 * login and password parameters on the umbrella configuration type and links to an umbrella
 * parent, reusing one of the same plugin whose url matches. Shared parameters are written through
 * effectiveParent and all other names stay local. beforeFlush rejects the entity when more than
 * one entry configuration is attached.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.imports.runtime.importLogger
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeStringType
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluginEntryConfiguration
import jetbrains.youtrack.scripts.persistent.XdUmbrellaPluginConfiguration
import jetbrains.youtrack.scripts.persistent.effectiveParent
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asIterable
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filterIsInstance
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.query.size

class XdImportConfiguration(entity: Entity) : XdPluginConfiguration(entity) {

    companion object : XdNaturalEntityType<XdImportConfiguration>("ImportConfiguration", TransientStoreContainer) {
        const val URL_PARAMETER = "url"
        const val PWD_PARAMETER = "password"
        const val LGN_PARAMETER = "login"
        /**
         * Membership in this set decides, in setParameter and findOrCreateParamDeclaration,
         * whether a parameter is declared on the umbrella type and written to the parent.
         */
        val SHARED_PARAMETER_NAMES = setOf(URL_PARAMETER, LGN_PARAMETER, PWD_PARAMETER)

        fun new(
            plugin: XdPlugin,
            url: String?,
            init: XdImportConfiguration.() -> Unit = {}
        ): XdImportConfiguration {
            // The order matters: base init runs first, then the umbrella parent is attached, and
            // the caller's init runs last so it can already set shared parameters or clientEntry.
            return XdImportConfiguration.new {
                this.init(plugin)
                initUmbrellaConfiguration(plugin, url)
                init(this)
            }
        }
    }


    var continuous by xdBooleanProp()

    var noClientEntry by xdBooleanProp()

    val cycles by xdLink0_N(XdImportCycle::pluginConfiguration)
    val projectProgresses: XdMutableQuery<XdImportProjectProgress> by xdLink0_N(XdImportProjectProgress::configuration)


    override val initAttributeScope: XdAttributeScope
        get() = XdAttributeScope.IMPORT

    override fun beforeFlush() {
        // Zero or one entry configuration passes; two or more abort the flush with an integrity
        // violation tied to this entity.
        if (entryConfigurations.size() > 1) {
            val entryNames = nonWidgetConfigurations.asIterable().joinToString { it.entry.name }
            throw object : DataIntegrityViolationException(
                "ImportConfiguration (for plugin '${plugin.name}') can have no more than one entry configurations, has the following: $entryNames",
                entity = entity
            ) {}
        }
    }

    /**
     * The getter takes the first plugin-entry configuration and throws when none exists; the
     * setter delegates to newEntryConfiguration.
     */
    var clientEntry: XdPluginEntry
        get() = entryConfigurations.filterIsInstance(XdPluginEntryConfiguration).firstOrNull()?.entry
            ?: throw IllegalStateException("Import client entry is not available")
        set(value) {
            newEntryConfiguration(value)
        }

    fun initUmbrellaConfiguration(plugin: XdPlugin, url: String?) {
        declareSharedParameters()
        // A null url always creates a fresh umbrella, as does a url with no match or a failed
        // lookup.
        val umbrellaConfig = url?.let {
            findSameUrlUmbrellaConfig(plugin, url)
                ?: XdUmbrellaPluginConfiguration.new(plugin)
        }
            ?: XdUmbrellaPluginConfiguration.new(plugin)
        parentConfiguration = umbrellaConfig
    }

    private fun declareSharedParameters() {
        SHARED_PARAMETER_NAMES.forEach(::findOrCreateSharedParamDeclaration)
    }

    private fun findSameUrlUmbrellaConfig(plugin: XdPlugin, url: String) =
        try {
            // Scans this plugin's umbrella configurations in query order and keeps the first whose
            // url parameter equals the given url exactly; any throwable is logged and treated as
            // no match.
            XdUmbrellaPluginConfiguration.query(XdUmbrellaPluginConfiguration::plugin eq plugin)
                .asSequence()
                .firstOrNull { it.getParameter(URL_PARAMETER) == url }
        } catch (e: Throwable) {
            importLogger.error(e) { "Fail to detect the umbrella import configuration for url: $url" }
            null
        }

    val passwordAsString: String? get() {
        // Null when the password is unset or not stored as a SecretAttributeValue.
        return (getParameter(PWD_PARAMETER) as? SecretAttributeValue)?.value
    }

    override fun setParameter(name: String, value: Any?) {
        // The declaration is found or created before writing, so a shared name gets its
        // umbrella-level declaration before the value goes to effectiveParent.
        findOrCreateParamDeclaration(name).let {
            if (SHARED_PARAMETER_NAMES.contains(name)) {
                it.setValue(effectiveParent, value)
            } else {
                super.setParameter(name, value)
            }
        }
    }

    override fun findAttributeDeclaration(name: String): XdPluggedAttributeDeclaration? {
        // Resolves the declaration through firstOrNullForConfiguration with this configuration and
        // the name.
        return XdPluggedAttributeDeclaration.firstOrNullForConfiguration(this, name)
    }

    fun findOrCreateParamDeclaration(name: String): XdPluggedAttributeDeclaration =
        if (SHARED_PARAMETER_NAMES.contains(name))
            findOrCreateSharedParamDeclaration(name)
        else
            findOrCreateLocalParamDeclaration(name)

    private fun findOrCreateSharedParamDeclaration(name: String) = plugin.run {
        // The password is declared as SECRET, which is what passwordAsString expects when it
        // casts; url and login are declared as STRING.
        XdPluggedAttributeDeclaration.findOrNew(
            this,
            XdUmbrellaPluginConfiguration.entityType,
            name,
            if (name == PWD_PARAMETER) XdPluggedAttributeType.SECRET else XdPluggedAttributeType.STRING
        )
    }

    private fun findOrCreateLocalParamDeclaration(name: String) = plugin.run {
        // Every non-shared name is declared with the string type on the import configuration type,
        // whatever value is stored later.
        XdPluggedAttributeDeclaration.findOrNew(
            this,
            XdImportConfiguration.entityType,
            name,
            XdPluggedAttributeStringType.get() as XdPluggedAttributeType<*, XdPluggedAttribute<*>>
        )
    }
}
