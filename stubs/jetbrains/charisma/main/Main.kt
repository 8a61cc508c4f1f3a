// Stand-in for the host's small helpers: emptiness and size of iterables and queries, the domain name, the principal manager.
package jetbrains.charisma.main

import jetbrains.youtrack.core.security.PrincipalManager
import kotlinx.dnq.query.XdQuery

fun Iterable<*>?.isNotEmpty(): Boolean = this != null && iterator().hasNext()

fun XdQuery<*>.isNotEmpty(): Boolean = entities().isNotEmpty()

fun Iterable<*>?.isEmpty(): Boolean = !isNotEmpty()

fun XdQuery<*>.isEmpty(): Boolean = entities().isEmpty()

val Iterable<*>.size: Int get() = if (this is Collection<*>) this.size else count()

@JvmName("sizeOf")
fun Iterable<*>.getSize(): Int = size

fun <T, R> Iterable<T>.toSet(transform: (T) -> R): Set<R> = mapTo(LinkedHashSet(), transform)

/** The name of the host's domain (one per hosted instance), from the system property, else "localhost". */
val domainName: String get() = System.getProperty("jetbrains.youtrack.domainName", "localhost")

val principalManager: PrincipalManager get() = jetbrains.youtrack.core.security.principalManager
