@file:JvmName("SyncByImportEventOriginProviderKt")

package jetbrains.youtrack.imports.event

import jetbrains.youtrack.api.events.EventMarker
import jetbrains.youtrack.event.origin.EventOriginProvider
import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Resolved from the service locator on each access, not cached.
 */
val syncByImportEventOriginProvider: EventOriginProvider
    get() = ServiceLocator.getBean("syncByImportEventOriginProvider") as EventOriginProvider

/**
 * Same marker bean the origin provider receives by qualifier.
 */
val syncByImportEventMarker: EventMarker
    get() = ServiceLocator.getBean("syncByImportEventMarker") as EventMarker
