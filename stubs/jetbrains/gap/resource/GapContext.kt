// Stand-in for the host's REST request context (jetbrains.gap.resource): values kept for the length of one request.
package jetbrains.gap.resource

/** The values of the request the current thread serves; outside a request nothing is kept. */
object GapContext {
    private val current = ThreadLocal<MutableMap<Any, Any?>?>()

    /** Runs the block as one request; a nested call joins the running one. */
    fun <T> inRequest(block: () -> T): T {
        if (current.get() != null) return block()
        current.set(HashMap())
        try {
            return block()
        } finally {
            current.remove()
        }
    }

    /** The value kept under the key in this request, computed once; computed each time outside a request. */
    @Suppress("UNCHECKED_CAST")
    fun <T> getOrPut(key: Any, compute: () -> T): T {
        val values = current.get() ?: return compute()
        return (if (key in values) values[key] else compute().also { values[key] = it }) as T
    }
}
