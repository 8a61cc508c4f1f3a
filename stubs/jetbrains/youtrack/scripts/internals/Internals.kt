// Stand-in for the host's scripting internals: running code in a script context and reporting script errors.
package jetbrains.youtrack.scripts.internals

import jetbrains.youtrack.scripts.persistent.DummyContextPool
import mu.KLogger
import org.graalvm.polyglot.PolyglotException
import org.mozilla.javascript.Context

/** Runs the block with a context of the pool's factory entered on this thread. */
fun <T> runInContext(pool: DummyContextPool, block: () -> T): T {
    pool.factory.enterContext()
    try {
        return block()
    } finally {
        Context.exit()
    }
}

/** A script's error is rethrown with its message and script location; a cancelled script is reported as stopped. */
fun <T> withScriptingAndDBExceptionsProcessing(logger: KLogger, block: () -> T): T {
    try {
        return block()
    } catch (e: PolyglotException) {
        val message = if (e.isCancelled) "The script was stopped" else "${e.message} at ${e.sourceLocation ?: "?"}"
        logger.debug(e) { message }
        throw IllegalStateException(message, e)
    }
}
