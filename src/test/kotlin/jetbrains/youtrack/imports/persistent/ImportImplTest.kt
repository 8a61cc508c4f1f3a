/*
 * Drives ImportImpl's state machine through a subclass that records every doStart and doStop call,
 * and that, when scriptName is set, runs that script with a PersistentEvalStatusAdapter writing to
 * the import's status link. assertState compares both the resulting state and the full call log,
 * so a test catches transitions that call the hooks too often or not at all.
 */
package jetbrains.youtrack.imports.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.persistence.ImportScriptRunner
import jetbrains.youtrack.imports.sandbox.PersistentEvalStatusAdapter
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters
import jetbrains.teamsys.dnq.runtime.queries.EnumConst
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ImportImplTest {
    /**
     * JUnit makes a new instance per test, so the log starts empty in every test.
     */
    private val calls = mutableListOf<String>()

    /** An import type of the host: its start runs [scriptName] through the runner when one is set. */
    private var scriptName: ScriptFullName? = null
    private val impl = object : ImportImpl() {
        override fun doStart(entity_: Entity) {
            calls += "start"
            // The script's outcome is reported onto the entity and its status, which is how a
            // failing script leaves the import FAILED.
            scriptName?.let { ImportScriptRunner().run(it, params, PersistentEvalStatusAdapter(entity_, entity_.getLink("status"))) }
        }

        override fun doStop(entity_: Entity) {
            calls += "stop"
        }
    }

    private val params = object : AbstractEvaluationParameters {
        override fun loadValue(key: String): Any? = null
        override fun saveValue(key: String, value: Any?) {}
        override fun hasValue(key: String) = false
    }

    init { HostStart.start() }

    private fun Entity.assertState(state: EnumConst, vararg expectedCalls: String) {
        // state.get() turns the enum constant into the value _state returns, so the two can be
        // compared.
        assertEquals(state.get(), impl._state(this))
        assertEquals(expectedCalls.toList(), calls)
    }

    @Test
    fun `an import moves through its states`() = transactional {
        val imp = ImportImpl.constructor()
        val status = imp.getLink("status")!!
        imp.assertState(ImportStateImpl.UNDEFINED)
        // finish and stop on an import that never started are expected to change nothing and call
        // no hook.
        impl.finish(imp)
        impl.stop(imp)
        imp.assertState(ImportStateImpl.UNDEFINED)
        impl.start(imp)
        // A second start while STARTED is expected not to call doStart again, so the log holds a
        // single "start".
        impl.start(imp)
        imp.assertState(ImportStateImpl.STARTED, "start")
        impl.failure(imp)
        // finish after failure keeps FAILED and sets no finish time on the status.
        impl.finish(imp)
        imp.assertState(ImportStateImpl.FAILED, "start")
        assertNull(status.getProperty("finish"))
        // Starting again from FAILED calls doStart a second time.
        impl.start(imp)
        impl.finish(imp)
        imp.assertState(ImportStateImpl.FINISHED, "start", "start")
        // Only a real finish is expected to record the finish time.
        assertNotNull(status.getProperty("finish"))
        impl.stop(imp)
        // Only the first stop calls doStop; the second stop and the later failure leave STOPPED
        // unchanged.
        impl.stop(imp)
        impl.failure(imp)
        imp.assertState(ImportStateImpl.STOPPED, "start", "start", "stop")
    }

    @Test
    fun `an import whose script fails ends failed`() = transactional {
        // The script throws, so the single start is expected to end FAILED within the same call.
        scriptName = transactional { XdScript.new { pluginName = "legacy"; name = "failing.js"; script = "throw 'no source'" }.fullName }
        val imp = ImportImpl.constructor()
        impl.start(imp)
        imp.assertState(ImportStateImpl.FAILED, "start")
    }
}
