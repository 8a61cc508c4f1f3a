// Stand-in for the host's providers of event origins: each bean may say where an event came from.
package jetbrains.youtrack.event.origin

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.ActivityOrigin

interface EventOriginProvider {
    /** The origin of the event, or null when the provider doesn't know it. */
    fun createActivityOrigin(e: Event): ActivityOrigin?
}
