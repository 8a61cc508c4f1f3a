// Stand-in for the host's holder of the scripting context of the current thread and of the running ones.
package jetbrains.youtrack.scripts.model

import java.util.concurrent.ConcurrentHashMap
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration

open class ScriptingContextHolder {
    private val current = ThreadLocal<AbstractScriptingContext?>()

    /** The running contexts with the id of the configuration each works for. */
    private val running = ConcurrentHashMap<AbstractScriptingContext, String>()

    fun get(): AbstractScriptingContext? = current.get()

    val orNull: AbstractScriptingContext? get() = current.get()

    /** Makes the context current on this thread; it counts as running until remove(). */
    fun set(context: AbstractScriptingContext) {
        current.get()?.let { if (it !== context) remove() }
        current.set(context)
        running[context] = context.pluginConfiguration?.xdId ?: ""
    }

    fun remove() {
        current.get()?.let {
            running.remove(it)
            it.release()
        }
        current.remove()
    }

    fun cleanTempFiles() {
        current.get()?.cleanTempFiles()
    }

    fun isRunning(configuration: XdAbstractPluginConfiguration): Boolean {
        val id = configuration.xdId
        return running.values.any { it == id }
    }

    /** Stops every running context of the configuration; false when none runs. */
    fun stop(configuration: XdAbstractPluginConfiguration): Boolean {
        val id = configuration.xdId
        val contexts = running.filterValues { it == id }.keys
        contexts.forEach { it.stop() }
        return contexts.isNotEmpty()
    }
}
