/*
 * Runs scripts through ImportScriptRunner with a recording status and evaluation parameters that
 * store nothing. The tests check the environment a script runs in (the import user, the IMPORT
 * control domain, predefined field names), that pending link stubs become link events after a run,
 * that a timeout read from a system property fails the run and marks it timed out, and that stop
 * ends a run executing on another thread.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.event.persistent.LINK_STUB_MEMBER_NAME
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistence.EvaluationStatus
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.Collections
import kotlin.concurrent.thread

class ImportScriptRunnerTest {
    /**
     * One runner per test instance; the stop test relies on it finding by name the script it
     * started on another thread.
     */
    private val runner = ImportScriptRunner()

    /** What the runner reports: the outcome and the outputs. */
    private class Status : EvaluationStatus {
        // Set by the runner's callbacks; stays null if neither finished nor failed is called.
        var outcome: String? = null
        // Synchronized because, in the stop test, the script writes output on the runner thread
        // while the test thread polls it.
        val output: MutableMap<String, Any?> = Collections.synchronizedMap(mutableMapOf())
        override fun finished() { outcome = "finished" }
        override fun failed() { outcome = "failed" }
        override fun setOutput(key: String, value: Any?) { output[key] = value }
    }

    /**
     * Loads nothing, saves nothing and reports every key as absent, so scripts depend on no stored
     * values.
     */
    private val params = object : AbstractEvaluationParameters {
        override fun loadValue(key: String): Any? = null
        override fun saveValue(key: String, value: Any?) {}
        override fun hasValue(key: String) = false
    }

    private fun install(code: String): ScriptFullName = transactional {
        // System.nanoTime() gives every installed script a distinct name, so repeated installs
        // never collide.
        XdScript.new { pluginName = "legacy"; name = "import${System.nanoTime()}.js"; script = code }.fullName
    }

    @Test
    fun `a script runs as the import user in the import domain and its link stubs become link events`() {
        val stub = transactional {
            XdIssueLinkPrototype.new { name = "Legacy relates" }
            val project = XdProject.new { name = "Legacy runner"; shortName = "LEGR" }
            XdIssue.new(project)
            XdIssue.new(project)
            // The two issues make LEGR-2 exist; the stub's temporary property refers to the link
            // prototype and issue created here, and after the run the stub is expected to be a
            // MODIFY_LINK event adding LEGR-2.
            XdImportedEvent.new { memberName = LINK_STUB_MEMBER_NAME; entity.setProperty("temporary", "Legacy relates/o/LEGR-2") }
        }
        val status = Status()
        // The script writes out the number of predefined field names, the logged-in user's login,
        // and the name of the current control domain.
        runner.run(install("""
            status.setOutput("fields", predefinedFieldNames.size());
            status.setOutput("user", Packages.jetbrains.youtrack.core.security.SecurityKt.getPrincipalManager().getLoggedInUser().getLogin());
            status.setOutput("domain", Packages.jetbrains.youtrack.scripts.model.OperationModeKt.getOperationMode().getCurrentControlDomain().name());
        """), params, status)

        assertEquals("finished", status.outcome)
        // The script is expected to run as the import user, not as whoever runs the test.
        assertEquals(transactional { XdImportUser.get().login }, status.output["user"])
        assertEquals("IMPORT", status.output["domain"])
        assertEquals(true, (status.output["fields"] as Number).toInt() > 0)
        transactional {
            assertEquals(XdEventType.MODIFY_LINK, stub.type)
            assertEquals(listOf("LEGR-2"), stub.getAddedValues().map { (it as XdIssue).idReadable })
        }
    }

    @Test
    fun `a script past the timeout fails and is marked timed out`() {
        val status = Status()
        // A 200 ms timeout applies to this run only; the finally block clears it so other tests
        // use the default.
        System.setProperty("jetbrains.youtrack.import.timeout", "200")
        try {
            runner.run(install("while (true) {}"), params, status)
        } finally {
            System.clearProperty("jetbrains.youtrack.import.timeout")
        }
        assertEquals("failed", status.outcome)
        // The timeout is told apart from other failures by the timedOut output.
        assertEquals(true, status.output["timedOut"])
    }

    @Test
    fun `stop ends a running script`() {
        val status = Status()
        val name = install("status.setOutput('running', true); while (true) {}")
        // A daemon thread, so a script that never stops cannot keep the JVM alive.
        val run = thread(isDaemon = true) { runner.run(name, params, status) }
        // Waits until the script reports that it is running, so stop reaches a live script rather
        // than one not yet started.
        while (status.output["running"] == null) Thread.sleep(10)
        runner.stop(name)
        // Waits at most 10 seconds; a stopped run is expected to end failed and, unlike a timeout,
        // without timedOut.
        run.join(10000)
        assertEquals("failed", status.outcome)
        assertNull(status.output["timedOut"])
    }
}
