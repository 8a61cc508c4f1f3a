// Stand-in for the host's REST layer basics (jetbrains.youtrack.gaprest): the internal-API marker and the entity store.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.database.TransientEntityStore
import jetbrains.youtrack.core.TransientStoreContainer

/** Marks a property that only the host's own clients read. */
@Target(AnnotationTarget.PROPERTY, AnnotationTarget.FUNCTION, AnnotationTarget.CLASS)
annotation class RestInternal

/** The host's entity store. */
val transientEntityStore: TransientEntityStore get() = TransientStoreContainer.store
