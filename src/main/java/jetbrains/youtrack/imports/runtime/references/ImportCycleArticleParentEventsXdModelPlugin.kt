/*
 * Builds, as a Spring bean, the list of properties this model plugin adds to entity types: the
 * cycle and temporary properties of imported article events, and the import cycle's
 * articleParentEvents.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.article.event.XdArticleImportedEvent
import jetbrains.youtrack.imports.persistence.XdImportCycle
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component
import kotlin.reflect.KProperty1

@Component
class ImportCycleArticleParentEventsXdModelPlugin : XdModelPlugin {
    override val typeExtensions: List<KProperty1<out XdEntity, *>>
        get() {
            // A new list is built each time the property is read, and its order matches the order
            // written here.
            return listOf(
                XdArticleImportedEvent::cycle,
                XdArticleImportedEvent::temporary,
                XdImportCycle::articleParentEvents
            )
        }

}
