package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.api.imports.ImportHelper
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class ImportHelperImpl : ImportHelper {
    /**
     * An entity counts as imported only if one of its external references that is not marked
     * removed belongs to an import configuration.
     */
    override fun isImported(entity: XdEntity): Boolean =
        XdPluggedDataContainer.findAllContainers(entity)
            .flatMapDistinct(XdPluggedDataContainer::externalReferences)
            .toList()
            .filterNot { it.isRemoved }
            .map { it.configuration }
            .any { it is XdImportConfiguration }
}
