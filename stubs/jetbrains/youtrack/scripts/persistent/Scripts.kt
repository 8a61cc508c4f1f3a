// Stand-in for the host's script runtime: the scripting context holder, the legacy Rhino script runner and its scripts.
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.model.OperationMode
import jetbrains.youtrack.scripts.model.ScriptingContextHolder
import jetbrains.youtrack.scripts.persistence.EvaluationStatus
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdRequiredStringProp
import mu.KLogger
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject

val scriptingContextHolder: ScriptingContextHolder = ScriptingContextHolder()

val operationMode: OperationMode get() = jetbrains.youtrack.scripts.model.operationMode

/** The factory whose contexts are this family's TimedContext. */
open class ScriptingContextFactory(timeoutPropertyName: String) :
    jetbrains.youtrack.scripts.persistence.ScriptingContextFactory(timeoutPropertyName) {

    open class TimedContext(factory: ScriptingContextFactory) :
        jetbrains.youtrack.scripts.persistence.ScriptingContextFactory.TimedContext(factory)

    override fun makeContext(): Context = TimedContext(this).also { it.instructionObserverThreshold = 10000 }
}

/** Hands out contexts of one factory. */
class DummyContextPool(val factory: jetbrains.youtrack.scripts.persistence.ScriptingContextFactory)

/** A legacy (Rhino) script, named "pluginName/scriptName". */
class XdScript(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdScript>() {
        fun findByFullName(fullName: ScriptFullName): XdScript? =
            query(XdScript::name eq fullName.scriptName).asSequence().firstOrNull { it.pluginName == fullName.pluginName }
    }

    var pluginName by xdRequiredStringProp()

    var name by xdRequiredStringProp()

    var script by xdBlobStringProp()

    val fullName: ScriptFullName get() = ScriptFullName(pluginName, name)
}

/** A package that the host installs by itself. */
class XdPredefinedPackageDescriptor(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdPredefinedPackageDescriptor>() {
        fun findByName(name: String): XdPredefinedPackageDescriptor? = query(XdPredefinedPackageDescriptor::name eq name).firstOrNull()
    }

    var name by xdRequiredStringProp()
}

/**
 * Runs a legacy script in a Rhino context of [getContextFactory]. The script sees the
 * parameters as "params" and the status as "status"; its failure is thrown as the cause of the
 * runner's exception.
 */
abstract class AbstractScriptRunner {
    open fun run(script: XdScript, params: AbstractEvaluationParameters, status: EvaluationStatus) {
        val context = getContextFactory().enterContext()
        try {
            afterContextEnter(script, context)
            val scope = context.initStandardObjects()
            initParentScope(scope, params, status)
            context.evaluateString(scope, script.script ?: "", script.fullName.toString(), 1, null)
        } catch (e: RuntimeException) {
            throw RuntimeException("The script ${script.fullName} failed: ${e.message}", e)
        } finally {
            try {
                beforeContextExit(script, context)
            } finally {
                Context.exit()
            }
        }
    }

    open fun afterContextEnter(script: XdScript, ctx: Context) {
        getLogger().info { "Running script ${script.fullName} in ${getAccessControlDomain()}" }
    }

    open fun beforeContextExit(script: XdScript, ctx: Context) {}

    open fun initParentScope(parentScope: ScriptableObject, params: AbstractEvaluationParameters, status: EvaluationStatus) {
        ScriptableObject.putProperty(parentScope, "params", Context.javaToJS(params, parentScope))
        ScriptableObject.putProperty(parentScope, "status", Context.javaToJS(status, parentScope))
    }

    abstract fun getAccessControlDomain(): AccessControlDomain

    abstract fun getContextFactory(): jetbrains.youtrack.scripts.persistence.ScriptingContextFactory

    abstract fun getLogger(): KLogger
}
