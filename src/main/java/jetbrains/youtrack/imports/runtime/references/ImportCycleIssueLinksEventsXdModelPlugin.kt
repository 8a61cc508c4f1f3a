/*
 * Mirrors the article plugin for generic imported events: as a Spring bean it hands the model the
 * events' cycle and temporary properties and the import cycle's issueLinksEvents.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.persistence.XdImportCycle
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component
import kotlin.reflect.KProperty1

@Component
class ImportCycleIssueLinksEventsXdModelPlugin : XdModelPlugin {
    /**
     * Declared with Any? values, whereas the article plugin uses a star projection; the listed
     * properties fit either type.
     */
    override val typeExtensions: List<KProperty1<out XdEntity, Any?>>
        get() {
            return listOf(
                XdImportedEvent::cycle,
                XdImportedEvent::temporary,
                XdImportCycle::issueLinksEvents
            )
        }

}
