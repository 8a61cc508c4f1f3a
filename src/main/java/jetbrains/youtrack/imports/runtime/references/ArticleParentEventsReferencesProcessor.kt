/*
 * Turns imported article parent links into link events in two stages. While importing,
 * createStubEvent records a MODIFY_STUB event on the child article that holds the parent's
 * external id, a removed flag and the current import cycle. Later, processStubEvents loads every
 * stub event linked to the cycle and converts each into a parentArticle MODIFY_LINK event. It
 * deletes stubs whose parent can't be resolved. The extension properties at the end store this
 * stub state.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.article.event.ArticleChangeHandler
import jetbrains.youtrack.article.event.XdArticleImportedEvent
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.getEventDebugInfo
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.imports.runtime.importDocumentHistoryLogger
import jetbrains.youtrack.imports.runtime.importCycle
import jetbrains.youtrack.refactoring.processInTransactionalBatches
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.spring.runtime.ServiceLocator
import kotlinx.dnq.query.toList
import kotlinx.dnq.link.OnDeletePolicy.CASCADE
import kotlinx.dnq.link.OnDeletePolicy.CLEAR
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdStringProp

object ArticleParentEventsReferencesProcessor : AbstractStubEventsReferencesProcessor<XdArticle, XdArticleImportedEvent>() {

  const val LINK_STUB_EVENT_MEMBER_NAME = "__LINK_STUB__"

  private val articleChangeHandler: ArticleChangeHandler
    get() = ServiceLocator.getBean("articleChangeHandler") as ArticleChangeHandler

  /**
   * Stubs are not converted when the cycle runs in real-events mode.
   */
  override fun isDisabled(cycle: XdImportCycle): Boolean = transactional { cycle.realEventsMode }

  override val processName: String = "Article parent links events"

  override fun processStubEvents(cycle: XdImportCycle) {
    // Only the entities are collected here. Each batch then works on them in its own transaction.
    val parentEvents = transactional {
      cycle.articleParentEvents.toList()
    }
    if (parentEvents.isEmpty()) {
      importDocumentHistoryLogger.debug { "$debugInfo: no events to process" }
    } else {
      // Each transaction handles 100 events, and the callback logs the running count.
      processInTransactionalBatches(parentEvents, 100, { processedCount: Int ->
        importDocumentHistoryLogger.debug { "$debugInfo: processed $processedCount events" }
      }, { event ->
        try {
          event.convertLinkStubEvent()
        } catch (iae: IllegalArgumentException) {
          importDocumentHistoryLogger.debug { "$debugInfo: skipped link stub event ${event.getEventDebugInfo()} instantiation, ${iae.message}" }
          event.delete()
        }
      })
    }
  }

  /**
   * If the factory returns null, a RuntimeException is thrown instead of returning a partial
   * event.
   */
  override fun createStubEvent(sourceContainer: XdArticle,
                               targetContainerExternalId: String,
                               timestamp: Long,
                               author: XdUser,
                               linkTypeName: String,
                               outward: Boolean,
                               removed: Boolean): XdArticleImportedEvent =
    articleChangeHandler.importedEventFactory.newEvent(
      sourceContainer,
      author,
      eventType = InMemoryEventType.MODIFY_STUB,
      timestamp = timestamp,
      memberName = LINK_STUB_EVENT_MEMBER_NAME
    )?.apply {
      temporary = targetContainerExternalId
      this.removed = removed
      cycle = importCycle
    } ?: throw RuntimeException("Could not create stub event: entity without article")

  private fun XdArticleImportedEvent.convertLinkStubEvent() {
    val articleExternalId = temporary ?: throw IllegalArgumentException("empty field temporary")
    // requireNotNull also throws IllegalArgumentException. A parent that is missing or in another
    // project is therefore handled the same way and causes the caller to delete the event.
    val article = requireNotNull(XdArticle.findByExternalId(articleExternalId)) { "could not find article with externalId: $articleExternalId" }.takeIf { it.project == (container as XdArticle).project }
      ?: throw IllegalArgumentException("could not find article with externalId: $articleExternalId")
    // Clearing temporary and changing the member and type turns the stub into an ordinary link
    // event on parentArticle.
    temporary = null
    memberName = "parentArticle"
    type = XdEventType.MODIFY_LINK
    // The removed flag picks the removed-values or added-values link for the parent. The flag is
    // then reset because it only matters for conversion.
    if (removed) {
      this.addLinks(listOf(article.entity), XdAbstractEvent.linkToRemovedValues(memberName))
    } else {
      this.addLinks(listOf(article.entity), XdAbstractEvent.linkToAddedValues(memberName))
    }
    removed = false
  }
}

var XdArticleImportedEvent.temporary by xdStringProp()

var XdArticleImportedEvent.removed by xdBooleanProp()

/**
 * Deleting the cycle cascades to its stub events, and deleting an event clears it from the cycle's
 * articleParentEvents.
 */
var XdArticleImportedEvent.cycle: XdImportCycle? by xdLink0_1(XdImportCycle::articleParentEvents, onDelete = CLEAR, onTargetDelete = CASCADE)

@Suppress("unused")
val XdImportCycle.articleParentEvents by xdLink0_N(XdArticleImportedEvent::cycle, onDelete = CASCADE, onTargetDelete = CLEAR)
