// Stand-in for the host's REST helpers (jetbrains.charisma.main): the store entity of a REST entity, the store provider, filters.
package jetbrains.charisma.main

import jetbrains.gap.resource.SecurityFilter
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.GapStoreProvider
import kotlinx.dnq.XdEntity
import kotlinx.dnq.toXd
import kotlin.properties.ReadOnlyProperty

/** The wrapped store entity, typed. */
inline fun <reified T : XdEntity> entityDelegate(): ReadOnlyProperty<DatabaseEntity, T> =
    ReadOnlyProperty { thisRef, _ -> thisRef.entity.toXd<T>() }

/** The store as the REST resources reach it. */
val gapStoreProvider: GapStoreProvider = GapStoreProvider()

/** Shows every value. */
fun noopSecurityFilter(): SecurityFilter = SecurityFilter { true }
