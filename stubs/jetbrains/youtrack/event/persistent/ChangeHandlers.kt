// Stand-in for the host's change handlers of issues and articles and their factories of imported events.
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.article.event.ArticleChangeHandler
import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.article.persistent.XdArticleComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.handler.IssueChangeHandler
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.persistent.XdIssueComment
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType

/** Makes the events of one kind of document. */
abstract class ChangeHandler<E : XdAbstractEvent>(eventType: XdNaturalEntityType<E>) {
    val importedEventFactory = ImportedEventFactory(eventType)
}

/** Makes events dated and authored as the import says, not now and by the current user. */
class ImportedEventFactory<E : XdAbstractEvent>(private val eventType: XdNaturalEntityType<E>) {
    /**
     * An event of the type about the target; null when the target belongs to no issue or article.
     * The parent is not kept by this stand-in.
     */
    fun newEvent(
        target: XdEntity, author: XdUser, parent: XdEntity? = null, eventType: InMemoryEventType,
        timestamp: Long, memberName: String? = null
    ): E? {
        val document = documentOf(target) ?: return null
        return this.eventType.new {
            entity.setLink(DOCUMENT, document.entity)
            this.container = target
            this.author = author
            this.timestamp = timestamp
            this.inMemoryType = eventType
            this.memberName = memberName
        }
    }

    /** A change of a property of the target from the old to the new value. The last three arguments are not kept by this stand-in. */
    fun newPropEvent(
        target: XdEntity, author: XdUser, memberName: String, oldValue: Comparable<*>?, newValue: Comparable<*>?,
        timestamp: Long, parent: XdEntity? = null, origin: Any? = null, marker: Any? = null
    ): E? = newEvent(target, author, parent, InMemoryEventType.MODIFY_PROPERTY, timestamp, memberName)?.apply {
        this.oldValue = oldValue
        this.newValue = newValue
    }

    /** A change of a link of the target: the entities removed from it and added to it. */
    fun newLinkEvent(
        target: XdEntity, author: XdUser, memberName: String, removed: Iterable<Entity?>?, added: Iterable<Entity?>?,
        timestamp: Long, parent: XdEntity? = null, origin: Any? = null, marker: Any? = null
    ): E? = newEvent(target, author, parent, InMemoryEventType.MODIFY_LINK, timestamp, memberName)?.apply {
        removed?.filterNotNull()?.let { addLinks(it, XdAbstractEvent.linkToRemovedValues(memberName)) }
        added?.filterNotNull()?.let { addLinks(it, XdAbstractEvent.linkToAddedValues(memberName)) }
    }
}

/** The issue or article the entity is, or belongs to. */
internal fun documentOf(target: XdEntity): XdProjectDocument? = when (target) {
    is XdProjectDocument -> target
    is XdIssueComment -> target.issue
    is XdIssueAttachment -> target.issue ?: target.comment?.issue
    is XdIssueWorkItem -> target.issue
    is XdArticleComment -> target.article
    is XdArticleAttachment -> target.article ?: target.comment?.article
    else -> null
}

private val issueChangeHandler = IssueChangeHandler()
private val articleChangeHandler = ArticleChangeHandler()

/** The handler of the document the target belongs to: articles have their own, everything else is of issues. */
fun changeHandler(target: XdEntity): ChangeHandler<*> =
    if (documentOf(target) is XdArticle) articleChangeHandler else issueChangeHandler
