// Stand-in for the host's per-run scripting context: objects by key, temporary files, stop flag.
package jetbrains.youtrack.scripts.model

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import org.graalvm.polyglot.Context

abstract class AbstractScriptingContext {
    private val objects = ConcurrentHashMap<String, Any>()
    private val tempFiles = CopyOnWriteArrayList<File>()
    private val iterableChanges = CopyOnWriteArrayList<() -> Unit>()
    private val polyglotContexts = CopyOnWriteArrayList<Context>()

    @Volatile
    var isStopped: Boolean = false
        private set

    /** The plugin configuration this run works for; null for runs not bound to one. */
    open val pluginConfiguration: XdPluginConfiguration? get() = null

    /** The channel that documents created by this run are marked with: its plugin configuration. */
    val pluginChannel: XdPluginConfiguration? get() = pluginConfiguration

    open fun getMaxNetworkBufferSize(): Long = 1024L * 1024L

    fun getObject(key: String): Any? = objects[key]

    /** A null value removes the key. */
    fun setObject(key: String, value: Any?) {
        if (value == null) objects.remove(key) else objects[key] = value
    }

    fun createTempFile(prefix: String, suffix: String?): File =
        File.createTempFile(prefix.padEnd(3, '_'), suffix).also {
            it.deleteOnExit()
            tempFiles.add(it)
        }

    fun cleanTempFiles() {
        tempFiles.forEach { it.delete() }
        tempFiles.clear()
    }

    /** Queues a change to apply before the next flush. */
    fun addIterableChange(change: () -> Unit) {
        iterableChanges.add(change)
    }

    fun applyIterableChanges() {
        while (iterableChanges.isNotEmpty()) {
            iterableChanges.removeAt(0).invoke()
        }
    }

    /** A polyglot context whose scripts run for this run; stop() cancels it. */
    fun attach(context: Context) {
        polyglotContexts.add(context)
        if (isStopped) context.close(true)
    }

    /** Cancels the script code of this run: its next script call fails. */
    open fun stop() {
        isStopped = true
        polyglotContexts.forEach { runCatching { it.close(true) } }
    }

    internal fun release() {
        cleanTempFiles()
        polyglotContexts.forEach { runCatching { it.close() } }
        polyglotContexts.clear()
    }
}
