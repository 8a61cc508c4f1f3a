/*
 * Points every external reference owned by an import configuration to that configuration's
 * umbrella parent, then marks the refactoring applied. References are processed in batches of
 * 1000, and a progress log message carries the count.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.scripts.persistent.XdExternalReference
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class RefactoringMoveExternalReferencesToUmbrella : XdRefactoring() {
    override fun apply() {
        for (importConfig in XdImportConfiguration.all().asSequence()) {
            // Any import config without a parent stops the whole refactoring, so umbrellas are
            // expected to be assigned already.
            val umbrellaConfig = importConfig.parentConfiguration ?: error("Import configuration ${importConfig.xdId} has no umbrella config")
            XdExternalReference.query(XdExternalReference::configuration eq importConfig).processInBatchesReducingSequence(
                "Moved external references from import [${importConfig.xdId}] to umbrella [${umbrellaConfig.xdId}]: %d",
                1000
            ) {
                it.configuration = umbrellaConfig
            }
        }

        markApplied()
    }
}
