package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.api.imports.ImportHelper
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.isNotEmpty
import kotlinx.dnq.query.query
import kotlinx.dnq.query.toList
import org.springframework.stereotype.Component

@Component
class ImportHelperImpl : ImportHelper {
    /**
     * An entity counts as imported only if one of its external references that is not marked
     * removed belongs to the umbrella of an import configuration.
     */
    override fun isImported(entity: XdEntity): Boolean =
        XdPluggedDataContainer.findAllContainers(entity)
            .flatMapDistinct(XdPluggedDataContainer::externalReferences)
            .toList()
            .filterNot { it.isRemoved }
            .any { ref -> XdImportConfiguration.query(XdImportConfiguration::parentConfiguration eq ref.configuration).isNotEmpty }
}
