/*
 * Finds the origin of an event whose target came from an import: it gets the target's plugged data
 * containers, takes the first external reference, and looks up the import configuration whose
 * parent is that reference's plugin configuration. A missing reference, plugin configuration or
 * import configuration yields null. Top-level properties fetch this provider and the marker bean
 * from ServiceLocator by bean name.
 */
package jetbrains.youtrack.imports.event

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.event.gaprest.impl.ActivityOrigin
import jetbrains.youtrack.event.origin.EventOriginProvider
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.flatMapDistinct
import kotlinx.dnq.query.query
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.beans.factory.annotation.Qualifier
import org.springframework.stereotype.Component

@Component("syncByImportEventOriginProvider")
class SyncByImportEventOriginProvider : EventOriginProvider {
  @Autowired
  @Qualifier("syncByImportEventMarker") lateinit var marker: EventMarker

  override fun createActivityOrigin(e: Event): ActivityOrigin? {
    // References are gathered across all containers of the target without duplicates, and only the
    // first is used.
    val externalReference = XdPluggedDataContainer.findAllContainers(e.target).flatMapDistinct { it.externalReferences }.firstOrNull() ?: return null
    val pluginConfiguration = externalReference.configuration
    if (pluginConfiguration != null) {
    val usage = XdImportConfiguration.query(XdImportConfiguration::parentConfiguration eq pluginConfiguration).firstOrNull()
            ?: return null
    return ImportEventOrigin(e, usage)
    }
    return null
  }

  companion object {
    /**
     * Reported as the id of every ImportEventOrigin.
     */
    const val IMPORT_EVENT_ORIGIN_ID = "synchronised"
  }
}

val syncByImportEventOriginProvider: EventOriginProvider
    get() = ServiceLocator.getBean("syncByImportEventOriginProvider") as EventOriginProvider

val syncByImportEventMarker: EventMarker
    get() = ServiceLocator.getBean("syncByImportEventMarker") as EventMarker
