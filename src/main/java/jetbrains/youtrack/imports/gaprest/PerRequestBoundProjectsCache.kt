/*
 * Lazily builds two per-request lookups for an import configuration: bound external project ids to
 * projects, and those ids to the sibling configuration that imports them. The first call to any
 * query method runs init, which fills both maps at once. Later calls reuse those maps for the life
 * of the instance.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.misc.readProjects
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.runtime.PROJECTS_TO_IMPORT_PARAM_NAME
import jetbrains.youtrack.imports.runtime.findBoundProjects
import jetbrains.youtrack.scripts.persistent.effectiveParent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class PerRequestBoundProjectsCache(private val configuration: XdImportConfiguration) {
    private lateinit var cache: Map<String, XdProject>
    private lateinit var configurationCache: Map<String, XdImportConfiguration>

    private fun init() {
        cache = findBoundProjects(configuration)
        // Siblings are the configurations whose parent is this configuration's effective parent.
        val umbrella = configuration.effectiveParent
        // maps each bound external project id to the sibling configuration that imports it
        configurationCache = XdImportConfiguration.query(XdImportConfiguration::parentConfiguration eq umbrella)
            .asSequence()
            .asIterable()
            .let { configurations ->
                val configurationCache = mutableMapOf<String, XdImportConfiguration>()
                for (configuration in configurations) {
                    configuration.getTypedParameter<String>(PROJECTS_TO_IMPORT_PARAM_NAME)?.let { json ->
                        json.readProjects()?.forEach { projectInfo ->
                            projectInfo.id.also { externalId ->
                                if (cache.containsKey(externalId)) {
                                    // Only ids already bound in cache are mapped. If two siblings
                                    // list the same id, the one iterated last wins.
                                    configurationCache[externalId] = configuration
                                }
                            }
                        }
                    }
                }
                configurationCache
            }
    }

    fun find(externalId: String) = if (::cache.isInitialized) {
        cache
    } else {
        init()
        cache
    }[externalId]

    fun findConfiguration(externalId: String) = if (::configurationCache.isInitialized) {
        configurationCache
    } else {
        init()
        configurationCache
    }[externalId]

    /**
     * Counts mapped external ids, not distinct configurations, so two bound ids imported by one
     * configuration already give true.
     */
    fun hasSiblings() = if (::configurationCache.isInitialized) {
        configurationCache
    } else {
        init()
        configurationCache
    }.size > 1

    /**
     * Does a reverse lookup by scanning the entries in order. If several ids map to the same
     * project, the first match is returned.
     */
    fun findExternalId(project: XdProject) = if (::cache.isInitialized) {
        cache
    } else {
        init()
        cache
    }.entries.find { it.value == project }?.key
}
