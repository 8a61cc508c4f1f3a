/*
 * Base for processors that handle link stub events. processReferences runs the subclass's
 * processStubEvents inside processWithoutRealEvents. createStubEvent is the hook that builds one
 * stub event for a link whose target is known only by external id.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.imports.event.processWithoutRealEvents
import jetbrains.youtrack.imports.persistence.XdImportCycle
import kotlinx.dnq.XdEntity

@Suppress("BooleanMethodIsAlwaysInverted")
abstract class AbstractStubEventsReferencesProcessor<T : XdEntity, E : XdAbstractEvent> : ImportReferencesProcessor {

  override fun processReferences(cycle: XdImportCycle) = processWithoutRealEvents {
      processStubEvents(cycle)
  }

  abstract fun processStubEvents(cycle: XdImportCycle)

  /**
   * The implementation shown uses only sourceContainer, author, timestamp,
   * targetContainerExternalId and removed, and ignores linkTypeName and outward.
   */
  abstract fun createStubEvent(sourceContainer: T,
                               targetContainerExternalId: String,
                               timestamp: Long,
                               author: XdUser,
                               linkTypeName: String,
                               outward: Boolean,
                               removed: Boolean): E
}
