/*
 * Runs import scripts under a temporary import user principal with the IMPORT access control
 * domain, while the current thread is marked as ignored by the rule engine, the auto-attach
 * handler and the issue event listener. afterContextEnter sets up this per-thread state and
 * registers the script's Rhino context in contextHolder, so that stop() can find it. run() undoes
 * that state in nested finally blocks, after converting imported link stub events in batches.
 * beforeContextExit clears the registered context.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.customfields.accessControl.AccessControlDomain
import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.charisma.main.principalManager
import jetbrains.charisma.persistence.customfields.autoAttachHandler
import jetbrains.youtrack.api.application.ruleEngine
import jetbrains.youtrack.core.legacy.queryCancellingPolicyProvider
import jetbrains.youtrack.event.persistent.convertLinkStubEvent
import jetbrains.youtrack.event.persistent.eventIssueListener
import jetbrains.youtrack.event.persistent.getLinkStubEvents
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.event.rollback.getEventDebugInfo
import jetbrains.youtrack.imports.log.ImportScriptEvaluationMonitor
import jetbrains.youtrack.imports.persistent.ContextHolder
import jetbrains.youtrack.imports.persistent.ImportContext
import jetbrains.youtrack.imports.persistent.ObsoleteImportScriptRunner
import jetbrains.youtrack.refactoring.processInBatches
import jetbrains.youtrack.scripts.model.operationMode
import jetbrains.youtrack.scripts.persistence.EvaluationStatus
import jetbrains.youtrack.scripts.persistence.ScriptFullName
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory
import jetbrains.youtrack.scripts.persistent.AbstractScriptRunner
import jetbrains.youtrack.scripts.persistent.XdScript
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import kotlinx.dnq.query.toList
import mu.KLogger
import mu.KLogging
import org.mozilla.javascript.Context
import org.mozilla.javascript.ScriptableObject
import org.springframework.stereotype.Component

/** The running legacy scripts by full name, so that stop() reaches them. */
val contextHolder = ContextHolder()

/**
 * Shared by every run: monitoring starts in afterContextEnter and ends in run's innermost finally
 * block.
 */
val importScriptEvaluationMonitor = ImportScriptEvaluationMonitor()

@Component("importScriptRunner")
class ImportScriptRunner : AbstractScriptRunner(), ObsoleteImportScriptRunner {

    override fun run(sfn: ScriptFullName, params: AbstractEvaluationParameters, status: EvaluationStatus) {
        // An unknown name fails here, before any principal or thread state is set.
        val script = XdScript.findByFullName(sfn) ?: throw IllegalArgumentException("No script found: $sfn")
        run(script, params, status)
    }

    override fun run(script: XdScript, params: AbstractEvaluationParameters, status: EvaluationStatus) {
        // The outer try unsets the temporary principal even if the inner cleanup throws.
        val user = XdImportUser.get()
        try {
            principalManager.setTemporaryServerPrincipal(user)
            try {
                super.run(script, params, status)
                status.finished()
            } catch (e: Exception) {
                // A timeout is recognised only as the direct cause of the exception. Any exception
                // is swallowed here and reported through status, not rethrown.
                if (e.cause != null && e.cause is ScriptingContextFactory.ScriptTimeOutException) {
                    status.setOutput("timedOut", true)
                }
                status.failed()
            } finally {
                scriptingContextHolder.remove()
                try {
                    // Link stub conversion runs after every script, whether it succeeded or
                    // failed. The inner finally still clears the per-thread flags if conversion
                    // throws.
                    instantiateLinkEvents()
                } finally {
                    importScriptEvaluationMonitor.endMonitoring()
                    eventIssueListener.removeIgnoreThread()
                    autoAttachHandler.removeIgnoreThread()
                    ruleEngine.removeIgnoreThread()
                    operationMode.removeCurrentControlDomain()
                }
            }
        } finally {
            principalManager.unsetTemporaryServerPrincipal()
        }
    }

    override fun beforeContextExit(script: XdScript, ctx: Context) {
        // Setting the context to null means stop() no longer reaches a context that is exiting.
        contextHolder.setContext(script.fullName.toString(), null)
    }

    override fun afterContextEnter(script: XdScript, ctx: Context) {
        super.afterContextEnter(script, ctx)
        // Each step here has a matching undo in run's finally block, so any state added here needs
        // a removal there.
        operationMode.setCurrentControlDomain(AccessControlDomain.IMPORT)
        ruleEngine.addIgnoreThread()
        autoAttachHandler.ignoreThread()
        eventIssueListener.addIgnoreThread()
        importScriptEvaluationMonitor.startMonitoring()

        // The key is the full-name string, the same key stop() builds with sfn.toString(), so a
        // later run of the same script overwrites an earlier entry.
        contextHolder.setContext(script.fullName.toString(), ctx)

        scriptingContextHolder.set(ImportContext())
    }

    companion object : KLogging()

    // Loads all link stub events into a list before batching them 100 at a time in one
    // transaction. An IllegalArgumentException skips and logs only that event; any other exception
    // propagates to run's finally.
    private fun instantiateLinkEvents() {

        // Converts imported link stub events in batches, logging the ones that can't be converted
        DnqUtils.getTransientStore().transactional(queryCancellingPolicy = queryCancellingPolicyProvider?.queryCancellingPolicy) {
            processInBatches(
                    getLinkStubEvents(XdImportedEvent).toList(),
                    "Instantiation of imported stub link events: processed %d events",
                    100) { event ->
                try {
                    convertLinkStubEvent(event)
                } catch (iae: IllegalArgumentException) {
                    getLogger().error { "Skipping link stub event ${getEventDebugInfo(event)} instantiation, ${iae.message}" }
                }
            }
        }

    }

    override fun initParentScope(parentScope: ScriptableObject, params: AbstractEvaluationParameters, status: EvaluationStatus) {
        super.initParentScope(parentScope, params, status)
        // Gives scripts a global predefinedFieldNames alongside the scope set up by the base
        // class.
        parentScope.put("predefinedFieldNames", parentScope,
                predefinedFieldService.getAllPredefinedFieldNames())
    }

    override fun getAccessControlDomain(): AccessControlDomain {
        return AccessControlDomain.IMPORT
    }

    override fun getContextFactory(): ScriptingContextFactory {
        return importScriptingContextFactory
    }

    override fun getLogger(): KLogger {
        return Companion.logger
    }

    override fun stop(sfn: ScriptFullName) {
        // Stops only a context still registered under this name; nothing is stopped after
        // beforeContextExit has cleared it.
        contextHolder.stop(sfn.toString())
    }
}
