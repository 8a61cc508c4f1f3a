/*
 * Runs the reference-processing stage of an import. It records the stage label, then hands the
 * current import cycle to each processor in the list below, in list order. A disabled processor is
 * skipped with an info log, and an exception from one processor is logged as an error without
 * stopping the rest.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.imports.runtime.references.ArticleParentEventsReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.ArticleParentReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.ContainerTextReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.ImportReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.IssueLinkEventsReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.IssueLinkReferencesProcessor

object ImportStageReferences : ImportStage {
    override val name = "Import references"

    override fun execute() {
        saveStage(localizer.localizedMsg("ImportProcedure.processing_references"))

        for (processor in referencesProcessors) {
            if (processor.isDisabled(importCycle)) {
                importLogger.info { "${processor.debugInfo} -X disabled" }
                continue
            }

            try {
                processor.processReferences(importCycle)
                importLogger.info { "${processor.debugInfo} -> finished" }
            } catch (e: Exception) {
                importLogger.error(e) { "${processor.debugInfo} -X failed" }
            }
        }
    }
}

/**
 * List order is execution order, because the stage iterates this list front to back.
 */
internal val referencesProcessors: List<ImportReferencesProcessor> = listOf(
    ContainerTextReferencesProcessor,
    IssueLinkReferencesProcessor,
    IssueLinkEventsReferencesProcessor,
    ArticleParentReferencesProcessor,
    ArticleParentEventsReferencesProcessor
)
