// Stand-in for the host's loader of plugin scripts: evaluates an entry's script in a GraalVM context and makes pluggable objects of its exports.
package jetbrains.youtrack.scripts.model

import java.util.concurrent.ConcurrentHashMap
import jetbrains.youtrack.core.app.XdPluginEntry
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.visitors.ObjectVisitor
import jetbrains.youtrack.scripts.visitors.TopLevelVisitor
import org.graalvm.polyglot.Context
import org.graalvm.polyglot.Source
import org.graalvm.polyglot.Value
import org.springframework.beans.factory.annotation.Autowired

/** A pluggable object made from one export of a plugin entry's script. */
class ScriptingObject(
    val scriptFullName: ScriptFullName,
    val exportName: String,
    val pluggableObject: Any,
    internal val script: String
)

class LoadedPluggableObjects {
    private val loaded = ConcurrentHashMap<String, List<ScriptingObject>>()

    /** The registered visitors (Spring beans), asked in order of priority. */
    @Autowired(required = false)
    var visitors: List<ObjectVisitor<*, *>> = emptyList()

    /** What the visitors made of each loaded entry, by entry. */
    val scriptingObjects = ByEntry()

    inner class ByEntry {
        operator fun get(entry: XdPluginEntry): ScriptingObject? = loaded[entry.fullName.toString()]?.firstOrNull()
    }

    /** Loads the entry's script if it is not loaded or has changed; null when no visitor took an export. */
    fun getScriptingObject(entry: XdPluginEntry): Any? {
        val name = entry.fullName
        val script = entry.script ?: ""
        val objects = loaded[name.toString()]?.takeIf { it.firstOrNull()?.script == script }
            ?: load(name, script, ScriptingContextFactory.newPolyglotContext()).also { loaded[name.toString()] = it }
        return objects.firstOrNull()?.pluggableObject
    }

    /** Evaluates the script as a CommonJS module in the context and visits each of its exports. */
    internal fun load(name: ScriptFullName, script: String, context: Context): List<ScriptingObject> {
        val wrapped = "(function(exports, module) {\n$script\n;return module.exports;})"
        val function = context.eval(Source.newBuilder("js", wrapped, "$name.js").buildLiteral())
        val module = context.eval("js", "({exports: {}})")
        val exports = function.execute(module.getMember("exports"), module)
        val ordered = visitors.filter { it is TopLevelVisitor }.sortedByDescending { it.getPriority() }
        return exports.memberKeys.mapNotNull { exportName ->
            val value = exports.getMember(exportName)
            ordered.filter { exportName in it.types }.firstNotNullOfOrNull { visitor ->
                @Suppress("UNCHECKED_CAST")
                (visitor as ObjectVisitor<Any?, Value>).visit(value, ObjectVisitor.VisitingContext(name, exportName))
            }?.let { ScriptingObject(name, exportName, it, script) }
        }
    }

    internal fun find(pluggableObject: Any): ScriptingObject? =
        loaded.values.asSequence().flatten().firstOrNull { it.pluggableObject === pluggableObject }
}

val loadedPluggableObjectsLocal: LoadedPluggableObjects = LoadedPluggableObjects()

/** Makes pluggable objects anew for a run, in the thread's polyglot context so that stopping the run cancels them. */
class ScriptingObjectRefresher {
    fun <T : Any> refresh(pluggableObject: T): T {
        val old = loadedPluggableObjectsLocal.find(pluggableObject) ?: return pluggableObject
        val context = ScriptingContextFactory.currentPolyglotContext() ?: ScriptingContextFactory.newPolyglotContext()
        scriptingContextHolder.get()?.attach(context)
        val fresh = loadedPluggableObjectsLocal.load(old.scriptFullName, old.script, context)
            .firstOrNull { it.exportName == old.exportName } ?: return pluggableObject
        @Suppress("UNCHECKED_CAST")
        return fresh.pluggableObject as T
    }
}

val scriptingObjectRefresher: ScriptingObjectRefresher = ScriptingObjectRefresher()
