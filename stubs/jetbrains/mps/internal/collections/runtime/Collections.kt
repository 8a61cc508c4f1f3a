// Stand-in for the legacy collections runtime (jetbrains.mps.internal.collections.runtime): only the members this module calls.
package jetbrains.mps.internal.collections.runtime

fun interface IVisitor<T> {
    fun visit(it: T)
}

class Sequence<T>(private val iterable: Iterable<T>) : Iterable<T> by iterable {
    fun visitAll(visitor: IVisitor<in T>) = iterable.forEach { visitor.visit(it) }

    companion object {
        @JvmStatic
        fun <T> fromIterable(iterable: Iterable<T>?): Sequence<T> = Sequence(iterable ?: emptyList())
    }
}

object MapSequence {
    @JvmStatic
    fun <K, V> fromMap(map: MutableMap<K, V>): MutableMap<K, V> = map
}
