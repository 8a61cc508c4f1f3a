/*
 * Records imported issue-link history as stub events on the source issue, then later turns each
 * stored stub into a real link-modification event. A stub packs the link type name, the direction
 * and the target's external id into one temporary string, and is attached to the import cycle. The
 * processor loads the cycle's stubs and converts them in transactional batches of 100. It resolves
 * the link type and target issue, then sets the association name and the added or removed values.
 * Stubs with malformed or unresolvable data are logged and left unconverted, and stubs are deleted
 * along with their cycle.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.charisma.persistent.usages.localId
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.event.persistent.handler.IssueChangeHandler
import jetbrains.youtrack.event.rollback.eventDebugInfo
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.imports.runtime.importCycle
import jetbrains.youtrack.imports.runtime.importDocumentHistoryLogger
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.refactoring.processInTransactionalBatches
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.findByExternalVisibleId
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.toList

/**
 * Singleton processor; the issue change handler is looked up from the service locator on every
 * access rather than stored.
 */
object IssueLinkEventsReferencesProcessor : AbstractStubEventsReferencesProcessor<XdIssue, XdImportedEvent>() {

  /**
   * Member name given to freshly created stubs, before conversion replaces it with the real
   * association name.
   */
  const val LINK_STUB_EVENT_MEMBER_NAME = "__LINK_STUB__"

  override val processName = "Issue links events"

  private val issueChangeHandler: IssueChangeHandler
    get() = ServiceLocator.getBean("issueChangeHandler") as IssueChangeHandler

  private const val TEMPORARY_INFO_DELIMITER = "/"
  private const val OUTWARD_LINK_KEY = "o"
  private const val INWARD_LINK_KEY = "i"

  override fun isDisabled(cycle: XdImportCycle) = transactional {
    cycle.realEventsMode || cycle.disableLinksProcessing
  }

  override fun processStubEvents(cycle: XdImportCycle) {
    val events: List<XdImportedEvent> = transactional {
      cycle.issueLinksEvents.toList()
    }

    if (events.isEmpty()) {
      importDocumentHistoryLogger.debug { "$debugInfo: no events to process" }
      return
    }

    // Each batch runs in its own transaction and the callback logs the running count. Only
    // IllegalArgumentException is caught, so a bad stub is skipped while any other exception stops
    // processing.
    processInTransactionalBatches(events, 100, { processed ->
      importDocumentHistoryLogger.debug { "$debugInfo: processed $processed events" }
    }) { stubEvent ->
      try {
        convertLinkStubEvent(stubEvent)
      } catch (iae: IllegalArgumentException) {
        importDocumentHistoryLogger.debug { "$debugInfo: skipped link stub event ${stubEvent.eventDebugInfo} instantiation, ${iae.message}" }
      }
    }
  }

  override fun createStubEvent(sourceContainer: XdIssue,
                               targetContainerExternalId: String,
                               timestamp: Long,
                               author: XdUser,
                               linkTypeName: String,
                               outward: Boolean,
                               removed: Boolean): XdImportedEvent {

    // The result is discarded; the lookup only makes an unknown link type fail here, at creation,
    // instead of during conversion.
    XdIssueLinkPrototype.find(linkTypeName)
      ?: throw RuntimeException("Could not find issue link type $linkTypeName")

    val event = issueChangeHandler.importedEventFactory.newEvent(
      sourceContainer,
      author,
      null,
      InMemoryEventType.MODIFY_STUB,
      timestamp,
      LINK_STUB_EVENT_MEMBER_NAME
    )
      ?: throw RuntimeException("Could not create stub event: entity without issue")

    // Example: type "Relates", outward, target "ABC-1" gives "Relates/o/ABC-1". Conversion
    // requires exactly three parts, so a "/" inside the type name or id gets the stub skipped.
    val temporaryInfo = buildString {
      append(linkTypeName)
      append(TEMPORARY_INFO_DELIMITER)
      append(if (outward) OUTWARD_LINK_KEY else INWARD_LINK_KEY)
      append(TEMPORARY_INFO_DELIMITER)
      append(targetContainerExternalId)
    }

    event.temporary = temporaryInfo
    event.removed = removed
    event.cycle = importCycle

    return event
  }

  private fun convertLinkStubEvent(event: XdImportedEvent) {
    //temporary format is <linkTypeName>/<outLinkKey='o', inLinkKey='i'>/<targetIssueExternalId>
    val temp = event.temporary?.split(TEMPORARY_INFO_DELIMITER)?.dropLastWhile { it.isEmpty() }
      ?: throw IllegalArgumentException("empty field temporary")

    // Trailing empty segments were dropped above, so a value like "Relates/o/" yields two parts
    // and is rejected here.
    if (temp.size != 3) {
      throw IllegalArgumentException("incorrect temporary info: ${event.temporary}")
    }

    val linkTypeName = temp[0]
    val linkType = XdIssueLinkPrototype.find(linkTypeName)
      ?: throw IllegalArgumentException("could not find issue link type $linkTypeName")

    val targetIssueExternalId = temp[2]
    // The internal external id is tried before the visible id.
    val targetIssue = (XdIssue.findByExternalId(targetIssueExternalId)
      ?: XdIssue.findByExternalVisibleId(targetIssueExternalId))
      ?: throw IllegalArgumentException("could not find issue [externalId $targetIssueExternalId]")

    // Directed types use the stored direction. Undirected types put the issue with the smaller
    // local id first, so both ends pick the same side: event issue 5 and target 9 give true.
    val issueFirst =
      linkType.directed && temp[1] == OUTWARD_LINK_KEY || !linkType.directed && event.issue.localId < targetIssue.localId

    event.also { currentEvent ->
      currentEvent.temporary = null

      currentEvent.memberName = linkType.getAssociationName(issueFirst)

      currentEvent.type = XdEventType.MODIFY_LINK

      // The removed flag decides whether the target goes into the removed or the added values of
      // the association.
      if (currentEvent.removed) {
        currentEvent.addLinks(listOf(targetIssue.entity), XdAbstractEvent.linkToRemovedValues(currentEvent.memberName))
      } else {
        currentEvent.addLinks(listOf(targetIssue.entity), XdAbstractEvent.linkToAddedValues(currentEvent.memberName))
      }

      // Reset because removal is now carried by which value set holds the target.
      currentEvent.removed = false
    }
  }
}

/**
 * Holds the packed link data only while the event is a stub; conversion sets it to null.
 */
var XdImportedEvent.temporary: String? by xdStringProp()

/* Marks issue link events for deletion */
private var XdImportedEvent.removed: Boolean by xdBooleanProp()

/* Cycle links */

var XdImportedEvent.cycle: XdImportCycle? by xdLink0_1(XdImportCycle::issueLinksEvents,
        onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

/**
 * Inverse of the cycle link; CASCADE deletes the cycle's stub events when the cycle is deleted.
 */
val XdImportCycle.issueLinksEvents: XdMutableQuery<XdImportedEvent>
        by xdLink0_N(XdImportedEvent::cycle,
                onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
