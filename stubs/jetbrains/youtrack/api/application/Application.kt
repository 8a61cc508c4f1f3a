// Stand-in for the host's application state, its lifecycle listeners, the rule engine's switch and the per-thread run switches.
package jetbrains.youtrack.api.application

import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.apache.commons.logging.LogFactory
import org.springframework.stereotype.Component
import java.lang.reflect.InvocationTargetException

enum class ApplicationState { STARTING, RUNNING, SHUTTING_DOWN, STOPPED }

/** A bean whose methods marked with [OnApplicationState] the host calls when the state changes. */
interface AppLifecycleListener

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class OnApplicationState(vararg val value: ApplicationState)

@Component
class ApplicationStateHolder {
    @Volatile
    private var state = ApplicationState.STARTING

    fun get(): ApplicationState = state

    /** Sets the state, then calls each listener method marked for it. */
    fun set(newState: ApplicationState) {
        state = newState
        for (listener in ServiceLocator.getBeans(AppLifecycleListener::class.java)) {
            listener.javaClass.methods
                .filter { it.getAnnotation(OnApplicationState::class.java)?.value?.contains(newState) == true }
                .forEach {
                    try {
                        it.invoke(listener)
                    } catch (e: InvocationTargetException) {
                        LogFactory.getLog(javaClass).error("${listener.javaClass.name}.${it.name} failed on $newState", e.cause)
                    }
                }
        }
    }
}

/** A switch that is on for a thread while a [runWith] block runs in it. */
open class ThreadSwitch : ThreadLocal<Boolean>() {
    override fun initialValue() = false
    val isOn: Boolean get() = get()
}

fun <R> runWith(switch: ThreadLocal<Boolean>, block: () -> R): R = runWith(*arrayOf(switch), block = block)

/** Runs the block with the switches on for this thread, then sets them back as they were. */
fun <R> runWith(vararg switches: ThreadLocal<Boolean>, block: () -> R): R {
    val before = switches.map { it.get() }
    switches.forEach { it.set(true) }
    try {
        return block()
    } finally {
        switches.forEachIndexed { i, switch -> switch.set(before[i]) }
    }
}

class RuleEngine {
    /** On for the threads whose changes the rules leave alone. */
    val disabled = ThreadSwitch()

    fun addIgnoreThread() = disabled.set(true)
    fun removeIgnoreThread() = disabled.remove()
    val isThreadIgnored: Boolean get() = disabled.isOn
}

val ruleEngine = RuleEngine()

val ruleEngineDisabled: ThreadLocal<Boolean> get() = ruleEngine.disabled
