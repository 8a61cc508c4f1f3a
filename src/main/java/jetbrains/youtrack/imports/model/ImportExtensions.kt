/*
 * Extension functions on XdImportConfiguration that run, stop and delete an import. start marks
 * the configuration as starting and queues a LocalJob that calls doStart, which saves status
 * parameters in its own transaction and then, outside any transaction, builds a scripting context,
 * switches to the import user, resumes or creates a cycle and runs either project retrieval or a
 * full import. Failures set status FAILED and store the message in the stage parameter, and a
 * finally block clears the per-run holders. stop queues a job asking scriptingContextHolder to
 * stop the running context.
 */
package jetbrains.youtrack.imports.model

import jetbrains.charisma.persistence.customfields.autoAttachHandlerDisabled
import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.api.application.ruleEngineDisabled
import jetbrains.youtrack.api.application.runWith
import jetbrains.youtrack.api.statistics.StatisticsFeatureDescription
import jetbrains.youtrack.api.statistics.statisticsService
import jetbrains.youtrack.core.flush
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.imports.importsJobProcessor
import jetbrains.youtrack.imports.persistence.ImportContext
import jetbrains.youtrack.imports.persistence.XdDeleteImportConfigurationUserJob
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.imports.persistence.XdImportCycleType
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.imports.persistence.importScriptingContextFactory
import jetbrains.youtrack.imports.runtime.AVAILABLE_PROJECTS_PARAM_NAME
import jetbrains.youtrack.imports.runtime.CLIENT_CTX_KEY
import jetbrains.youtrack.imports.runtime.FORCE_PROJECTS_RELOAD
import jetbrains.youtrack.imports.runtime.ImportCycleContextAccessor
import jetbrains.youtrack.imports.runtime.Schema
import jetbrains.youtrack.imports.runtime.doProjectsImport
import jetbrains.youtrack.imports.runtime.doProjectsRetrieval
import jetbrains.youtrack.imports.runtime.importContext
import jetbrains.youtrack.imports.runtime.importCycle
import jetbrains.youtrack.imports.runtime.importLogger
import jetbrains.youtrack.imports.telemetry.importsTelemetry
import jetbrains.youtrack.scripts.access.AccessControlDomain
import jetbrains.youtrack.scripts.internals.runInContext
import jetbrains.youtrack.scripts.internals.withScriptingAndDBExceptionsProcessing
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import jetbrains.youtrack.scripts.model.scriptingObjectRefresher
import jetbrains.youtrack.scripts.persistent.DummyContextPool
import jetbrains.youtrack.scripts.persistent.operationMode
import jetbrains.youtrack.scripts.persistent.scriptingContextHolder
import jetbrains.youtrack.spring.runtime.ServiceLocator

import kotlinx.dnq.query.eq
import kotlinx.dnq.query.lastOrNull

import org.apache.logging.log4j.ThreadContext
import org.graalvm.polyglot.Context

private const val STATUS_PARAM_NAME: String = "status"
private const val STAGE_PARAM_NAME: String = "stage"
private const val FAILED_STATUS_NAME: String = "FAILED"

/**
 * Looked up once, when the file's top-level values are first initialised; a bean of another type
 * fails the cast with ClassCastException.
 */
private val importStartStatistics: StatisticsFeatureDescription =
    ServiceLocator.getBean("importStart") as StatisticsFeatureDescription

/**
 * Does not delete anything itself: it creates a delete-job entity pointing at this configuration
 * and calls its onCreate.
 */
fun XdImportConfiguration.deleteImport() {
    XdDeleteImportConfigurationUserJob.new {
        configuration = this@deleteImport
    }.onCreate()
}

/**
 * The cast throws ClassCastException if clientEntry resolves to some other scripting object.
 */
internal fun XdImportConfiguration.getClientFactory(): PluggableClientFactory =
    transactional {
        loadedPluggableObjectsLocal.getScriptingObject(clientEntry)
    } as PluggableClientFactory

fun XdImportConfiguration.isRunning(): Boolean =
    scriptingContextHolder.isRunning(this)

fun XdImportConfiguration.start() {
    // Returns early without queuing a job when a run is already registered for this configuration.
    if (this.isRunning()) return
    pendingPluginUsages.starting(this@start)
    flush()
    // The author is read here and captured by the job, which runs later through
    // importsJobProcessor.
    val author = loggedInUserOrNull
    importsJobProcessor.submit(
        object : LocalJob("imports:ImportConfiguration(id=${this@start.xdId}, method=start, authorId=${author?.xdId})") {
            override fun execute() {
                doStart(author)
            }
        }
    )
}

fun XdImportConfiguration.doStart(author: XdUser? = null) {
    // Committed in its own transaction before the long run, so the IMPORTING status and the
    // cleared stage are saved before any import work begins.
    transactional {
        statisticsService.logServerEvent(importStartStatistics)
        this.setParameter(STATUS_PARAM_NAME, "IMPORTING")
        this.setParameter(STAGE_PARAM_NAME, null)
    }

    // Only checked when JVM assertions are enabled.
    assert(DnqUtils.getCurrentTransientSession() == null) { "Import should be running outside any DB transaction" }
    // Held outside the lambdas so the outer finally can close it; it stays null if the run fails
    // before newContext.
    var ctx: Context? = null
    runWith(ruleEngineDisabled, autoAttachHandlerDisabled) {

        try {
            runInContext(DummyContextPool(importScriptingContextFactory)) {
                withScriptingAndDBExceptionsProcessing(importLogger) {
                    ctx = importScriptingContextFactory.newContext()
                    operationMode.setCurrentControlDomain(AccessControlDomain.IMPORT)
                    scriptingContextHolder.set(ImportContext(this@doStart))
                    pendingPluginUsages.notPending(this@doStart)
                    // The import user and the refreshed client factory are read in one short
                    // transaction; the import itself then runs outside it.
                    val (importUser, clientFactory) = transactional { Pair(XdImportUser.get(),
                        scriptingObjectRefresher.refresh(this@doStart.getClientFactory())) }
                    try {
                        principalManager.setTemporaryServerPrincipal(importUser)
                        ThreadContext.put("import_config", this@doStart.xdId)

                        importContext.setObject(CLIENT_CTX_KEY, clientFactory.create())
                        importContext.setObject("\$fieldSchema\$", Schema())

                        // For example, with no available-projects parameter this is true; with it
                        // set and FORCE_PROJECTS_RELOAD "true" it is still true; otherwise a full
                        // import runs.
                        val retrieveProjectsOnly = requireProjectsRetrieval()
                        val cycle = resumeOrCreateCycle(author, retrieveProjectsOnly)
                        ImportCycleContextAccessor.set(cycle)
                        ThreadContext.put("import_cycle", cycle.xdId)

                        if (retrieveProjectsOnly) {
                            doProjectsRetrieval()
                        } else {
                            doProjectsImport()
                        }
                    } finally {
                        // Runs even when retrieval or import throws, so the temporary import-user
                        // principal never outlives the run.
                        principalManager.unsetTemporaryServerPrincipal()
                    }
                }
            }

            // Reached only when nothing was thrown, so a failed run leaves its cycle unfinished
            // and resumeCycle can pick it up next time.
            transactional {
                importCycle.finish()
            }
        } catch (e: Exception) {
            scriptingContextHolder.cleanTempFiles()
            transactional {
                // For example, an error "timeout" saves the stage as "[<xdId>] timeout".
                this.setParameter(STAGE_PARAM_NAME, "[${this.xdId}] ${e.message}")
                this.setParameter(STATUS_PARAM_NAME, FAILED_STATUS_NAME)
                importLogger.error("Import failed with error: ${e.message}", e)
            }
            importsTelemetry.trackFailedImport(this, e)
        } finally {
            // Per-run holders are cleared on every path so the next job on this thread starts
            // clean.
            ThreadContext.remove("import_cycle")
            ThreadContext.remove("import_config")
            ImportCycleContextAccessor.remove()
            pendingPluginUsages.notPending(this@doStart)
            transactional {
                scriptingContextHolder.remove()
            }
            operationMode.removeCurrentControlDomain()
            ctx?.close()
        }
    }
}

private fun XdImportConfiguration.resumeOrCreateCycle(
    author: XdUser?,
    projectsRetrieval: Boolean = false
): XdImportCycle = transactional {
    // Only retrieval cycles get a special type; regular import cycles keep it null.
    val special = if (projectsRetrieval) XdImportCycleType.PROJECTS_RETRIEVAL else null
    resumeCycle(author, special) ?: createCycle(author, special)
}

private fun XdImportConfiguration.resumeCycle(author: XdUser?, special: XdImportCycleType?): XdImportCycle? {
    // With special null, this matches the last cycle that has no special type, so retrieval and
    // import cycles are resumed separately.
    val lastCycle = cycles.lastOrNull(XdImportCycle::specialType eq special)
    return if (lastCycle != null && !lastCycle.isCompleted) {
        lastCycle.apply {
            // The resumed cycle takes the new author, or the import user when none is given.
            this.author = author ?: XdImportUser.get()
        }
    } else {
        null
    }
}

fun XdImportConfiguration.createCycle(author: XdUser? = null, special: XdImportCycleType? = null): XdImportCycle =
    XdImportCycle.new {
        this.author = author ?: XdImportUser.get()
        this.pluginConfiguration = this@createCycle
        special?.run {
            this@new.specialType = this
        }
        // start() is called inside the new block, so the cycle is saved already started.
        this@new.start()
    }

fun XdImportConfiguration.stop() {
    pendingPluginUsages.stopping(this)
    importsJobProcessor.submit(
        object : LocalJob("imports:ImportConfiguration(id=${this@stop.xdId}, method=stop)") {
            override fun execute() {
                // stop returns false when no context is registered for this configuration, and
                // that case is only logged as a warning.
                if (!scriptingContextHolder.stop(this@stop)) {
                    importLogger.warn { "No context is associated with $this (${plugin.name})" }
                }
            }
        }
    )
}

/**
 * True when the available-projects parameter is missing or FORCE_PROJECTS_RELOAD holds the text
 * "true"; any other value, including absence, allows a full import.
 */
private fun requireProjectsRetrieval(): Boolean = !importContext.parameters.hasValue(AVAILABLE_PROJECTS_PARAM_NAME)
    || importContext.parameters.loadValue(FORCE_PROJECTS_RELOAD) == true.toString()
