// Stand-in for the host's providers of event origins: each bean may say where an event came from.
package jetbrains.youtrack.event.origin

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.ActivityOrigin
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface EventOriginProvider {
    /** The origin of the event, or null when the provider doesn't know it. */
    fun createActivityOrigin(e: Event): ActivityOrigin?
}

/** The origin the host shows for the event: that of the first provider that knows it. */
fun activityOriginOf(e: Event): ActivityOrigin? =
    ServiceLocator.getBeans(EventOriginProvider::class.java).firstNotNullOfOrNull { it.createActivityOrigin(e) }
