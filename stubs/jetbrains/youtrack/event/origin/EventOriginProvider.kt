// Stand-in for the host's providers of event origins: each bean may say where an event came from.
package jetbrains.youtrack.event.origin

import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.event.gaprest.impl.ActivityOrigin
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface EventOriginProvider {
    /** The origin of the event, or null when the provider doesn't know it. */
    fun createActivityOrigin(e: Event): ActivityOrigin?
}

/** The origin the host shows for the event: that of the first provider, of those whose marker the event bears, that knows it. */
fun activityOriginOf(e: Event): ActivityOrigin? =
    ServiceLocator.getBeans(EventOriginProvider::class.java).filter { it.marker in e.markers }.firstNotNullOfOrNull { it.createActivityOrigin(e) }

/** The marker a provider holds in its `marker` property, if it has one. */
private val EventOriginProvider.marker: EventMarker?
    get() = javaClass.methods.find { it.name == "getMarker" && it.parameterCount == 0 }?.invoke(this) as? EventMarker
