/*
 * Defines the Spring bean named syncByImportEventMarker, an EventMarker with id 6, which the event
 * package fetches by that name.
 */
package jetbrains.youtrack.imports.event

import jetbrains.youtrack.api.events.EventMarker
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ImportEventMarkers {

    @Bean("syncByImportEventMarker")
    open fun getSyncByImportEventMarker() = EventMarker().also { it.id = 6 }
}
