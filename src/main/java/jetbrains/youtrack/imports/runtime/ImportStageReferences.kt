package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.l10n.localizer

object ImportStageReferences : ImportStage {
    override val name = "Import references"

    override fun execute() {
        saveStage(localizer.localizedMsg("ImportProcedure.processing_references"))

        // Processors run in list order; a disabled one is skipped, and one that throws is logged
        // and does not stop the rest.
        for (processor in referencesProcessor) {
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
