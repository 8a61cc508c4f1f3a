// Stand-in for the host's collection helpers.
package jetbrains.charisma.main

fun <T> Collection<T>?.isNotEmpty(): Boolean = this != null && !this.isEmpty()
