package jetbrains.youtrack.imports.runtime

import jetbrains.exodus.query.LinksEqualDecorator
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.getExternalId
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

/**
 * Projects without an external id for this configuration are dropped; if two share an id, the
 * later one wins in the map.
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

internal fun findProjectByExternalId(externalId: String, configuration: XdPluginConfiguration): XdProject? {
    // A removed project is treated as not found, so the caller never binds to it.
    return XdProject.findByExternalId(externalId, configuration = configuration)?.let { externalIdProject ->
        if (!externalIdProject.isRemoved) {
            externalIdProject
        } else {
            importProjectLogger.trace { "Skipped project bound by externalId '$externalId': ${externalIdProject.info}, since it's removed" }
            null
        }
    }
}
