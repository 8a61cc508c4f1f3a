/*
 * Blocks removal of an entity while an import that manages it is running, unless the change is
 * made by the import user. On each removal, the entity's plugged data containers are found. Their
 * external references are followed to child import configurations. If any of those reports
 * running, the removal is rejected with a localized IllegalStateException.
 */
package jetbrains.youtrack.imports.constraints

import jetbrains.youtrack.core.l10n.getLocalizer
import jetbrains.youtrack.core.security.getLoggedInUserOrNull
import jetbrains.youtrack.imports.model.isRunning
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.listener.XdEntityListener
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import mu.KLogging

/**
 * Prohibits to modify entities that are supposed to be modified by running import processes.
 */
class ImportConcurrentChangesProhibiter : XdEntityListener<XdEntity> {
    /**
     * Only removals are checked, and the check runs before constraints; the exception thrown from
     * doCheck propagates out of this callback.
     */
    override fun removedSyncBeforeConstraints(removed: XdEntity) = doCheck(removed)

    private fun doCheck(entity: XdEntity) {
        // Changes made as the import user pass unchecked, so a running import can still remove the
        // entities it manages; a null user is compared like any other.
        if (getLoggedInUserOrNull() == XdImportUser.get()) return

        // Removed references are dropped before reading their umbrella; only the import
        // configurations under it that are currently running block the change.
        val runningImports = XdPluggedDataContainer
            .findAllContainers(entity)
            .flatMapDistinct(XdPluggedDataContainer::externalReferences)
            .toList()
            .filterNot { it.isRemoved }
            .flatMap { ref -> XdImportConfiguration.query(XdImportConfiguration::parentConfiguration eq ref.configuration).toList() }
            .filter { it.isRunning() }

        // Only the first running import is logged, even when several match.
        if (runningImports.isNotEmpty()) {
            logger.info("Entity {}[{}] is prohibited to be changed due to related running import: {}[{}]",
                    entity.entity.type, entity.xdId,
                    runningImports.first().plugin.name, runningImports.first().xdId)
            throw IllegalStateException(getLocalizer().localizedMsg("ImportConcurrentChangesProhibiter.Cannot_modify_this_entity_during_the_import_process"))
        }
    }

    companion object : KLogging()
}
