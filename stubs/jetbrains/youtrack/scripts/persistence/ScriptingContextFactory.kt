// Stand-in for the host's script context factory: Rhino contexts that stop on a timeout or on stop(), and GraalVM contexts for plugin scripts.
package jetbrains.youtrack.scripts.persistence

import org.graalvm.polyglot.HostAccess
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory

/**
 * The timeout is read from the system property [timeoutPropertyName], in milliseconds, and
 * falls back to [defaultTimeout]. A Rhino script that runs past it, or whose context is stopped,
 * is aborted.
 */
open class ScriptingContextFactory(private val timeoutPropertyName: String) : ContextFactory() {

    open val defaultTimeout: Long get() = 60 * 60 * 1000L

    val timeout: Long get() = System.getProperty(timeoutPropertyName)?.toLongOrNull() ?: defaultTimeout

    /** A Rhino context that remembers when the script last showed progress. */
    open class TimedContext(factory: ScriptingContextFactory) : Context(factory) {
        @Volatile
        internal var lastAlive: Long = System.currentTimeMillis()

        @Volatile
        var isStopped: Boolean = false
            private set

        /** The script is working: the timeout counts from now. */
        fun imAlive() {
            lastAlive = System.currentTimeMillis()
        }

        /** The script is aborted at its next instruction check. */
        fun stop() {
            isStopped = true
        }
    }

    open class ScriptTimeOutException(message: String?) : RuntimeException(message)

    class ScriptStoppedException(message: String?) : RuntimeException(message)

    override fun makeContext(): Context = TimedContext(this).also {
        it.instructionObserverThreshold = INSTRUCTIONS_BETWEEN_CHECKS
    }

    override fun observeInstructionCount(cx: Context, instructionCount: Int) {
        val context = cx as? TimedContext ?: return
        if (context.isStopped) {
            reportScriptWasForciblyStopped()
        } else if (System.currentTimeMillis() - context.lastAlive > timeout) {
            reportScriptTimedOut()
        }
    }

    protected open fun reportScriptTimedOut() {
        throw ScriptTimeOutException("The script ran longer than $timeout ms")
    }

    protected open fun reportScriptWasForciblyStopped() {
        throw ScriptStoppedException("The script was stopped")
    }

    /** A GraalVM context for plugin scripts; it becomes the current one of this thread, entered until closed. */
    fun newContext(): org.graalvm.polyglot.Context = newPolyglotContext().also {
        currentContext.set(it)
        it.enter()
    }

    companion object {
        private const val INSTRUCTIONS_BETWEEN_CHECKS = 10000

        private val currentContext = ThreadLocal<org.graalvm.polyglot.Context?>()

        fun newPolyglotContext(): org.graalvm.polyglot.Context =
            org.graalvm.polyglot.Context.newBuilder("js")
                .allowHostAccess(HostAccess.ALL)
                .option("engine.WarnInterpreterOnly", "false")
                .build()

        /** The context made by newContext() on this thread, while it is open. */
        fun currentPolyglotContext(): org.graalvm.polyglot.Context? = currentContext.get()?.takeIf {
            runCatching { it.eval("js", "0") }.isSuccess
        } ?: run { currentContext.remove(); null }
    }
}
