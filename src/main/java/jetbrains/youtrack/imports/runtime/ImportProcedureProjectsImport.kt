/*
 * Runs a projects import. It first copies four boolean context parameters onto the import cycle
 * inside a transaction, then records a start time and runs the stages in a fixed order: prepare,
 * link types, projects, references. The finish time is saved even when a stage throws, and the
 * exception still propagates.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.imports.persistence.XdImportCycle
import kotlin.reflect.KMutableProperty1

fun doProjectsImport() {
    importLogger.info {"[Procedure] Started projects import"}
    transactional {
        val cycle = importCycle
        updateCycleFlag(cycle, XdImportCycle::realEventsMode, SYNC_MODE_CTX_KEY)
        updateCycleFlag(cycle, XdImportCycle::disableHistoryProcessing, DISABLE_HISTORY_CTX_KEY)
        updateCycleFlag(cycle, XdImportCycle::disableLinksProcessing, DISABLE_LINKS_CTX_KEY)
        updateCycleFlag(cycle, XdImportCycle::overrideLinks, OVERRIDE_LINKS_CTX_KEY)
        cycle
    }
    try {
        importContext.parameters.saveValue(IMPORT_START_TIME_CTX_KEY, systemTimeService.now.toString())
        getImportStages().forEachIndexed { index, stage ->
            importLogger.info {"[Stage ${index + 1}/${getImportStages().size}] ${stage.name}"}
            stage.execute()
        }
        // The finish-date placeholder is escaped, so Kotlin passes it on as literal text.
        saveStage(localizer.localizedMsg("ImportProcedure.Import_successfully_finished_at_{0}", "\${finishDate}"))
        importLogger.info {"[Procedure] Finished projects import"}
    } finally {
        importContext.parameters.saveValue(IMPORT_FINISH_TIME_CTX_KEY, systemTimeService.now.toString())
    }
}

private fun getImportStages() = listOf(
    ImportStagePrepare,
    ImportStageLinkTypes,
    ImportStageProjects,
    ImportStageReferences
)

/**
 * A flag becomes true only when the stored parameter is exactly "true"; a missing or different
 * value makes it false. The cycle is written, and the change logged, only when the value actually
 * differs.
 */
internal fun updateCycleFlag(cycle: XdImportCycle, property: KMutableProperty1<XdImportCycle, Boolean>, paramKey: String) {
    property.get(cycle).let { oldValue ->
        (importContext.parameters.loadValue(paramKey) == "true").let { newValue ->
            if (oldValue != newValue) {
                property.set(cycle, newValue)
                importLogger.info { "Updating import cycle parameter: $paramKey = $oldValue -> $newValue" }
            }
        }
    }
}
