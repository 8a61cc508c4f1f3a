/*
 * Moves imported user data records from each import configuration to the configuration that
 * getEffectiveParent returns for it, so the records end up at the umbrella level. The refactoring
 * is marked applied only after every configuration has been visited.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.scripts.persistent.getEffectiveParent
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class RefactoringMoveUserDataToUmbrella : XdRefactoring() {

    override fun apply() {
        for (importConfig in XdImportConfiguration.all().asSequence()) {
            val umbrellaConfig = getEffectiveParent(importConfig)
            // A configuration that is its own effective parent already holds its data, so there is
            // nothing to move.
            if (umbrellaConfig == importConfig) continue

            val fromTo = "from import [${importConfig.xdId}] to umbrella [${umbrellaConfig.xdId}]"

            processInBatchesReducingSequence(
                    query(XdImportedUserData, XdImportedUserData::integration eq importConfig),
                    "Moved users data $fromTo: %d"
            ) {
                // Pointing the record at the umbrella takes it out of the query on the old
                // configuration.
                it.integration = umbrellaConfig
            }

        }
        markApplied()
    }

}
