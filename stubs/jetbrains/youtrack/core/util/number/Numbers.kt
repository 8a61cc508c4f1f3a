// Stand-in for the host's number helpers.
package jetbrains.youtrack.core.util.number

fun Int.orMin(min: Int): Int = if (this < min) min else this
