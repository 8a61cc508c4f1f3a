// Stand-in for the host's collection helpers.
package jetbrains.charisma.main

fun <T> Collection<T>?.isNotEmpty(): Boolean = this != null && !this.isEmpty()

fun <T> Collection<T>?.isEmpty(): Boolean = this == null || this.isEmpty()

/** The distinct keys the selector gives for the elements. */
fun <T, R> Iterable<T>.toSet(selector: (T) -> R): Set<R> = mapTo(LinkedHashSet(), selector)
