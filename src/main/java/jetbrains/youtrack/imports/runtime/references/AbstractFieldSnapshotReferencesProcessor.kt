/*
 * Reads the cycle's real-events mode in its own transaction, then runs the subclass's
 * doProcessReferences through processByMode with that mode.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.event.processByMode
import jetbrains.youtrack.imports.persistence.XdImportCycle

abstract class AbstractFieldSnapshotReferencesProcessor : ImportReferencesProcessor {

  override fun processReferences(cycle: XdImportCycle) {
    // The flag is read before processing starts, in a separate transaction.
    val realEventMode = transactional { cycle.realEventsMode }
    processByMode(realEventMode) {
      doProcessReferences(cycle)
    }
  }

  abstract fun doProcessReferences(cycle: XdImportCycle)
}
