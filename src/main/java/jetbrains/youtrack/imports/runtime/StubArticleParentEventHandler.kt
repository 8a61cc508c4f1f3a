/*
 * Records a change to an article's parent relation as a stub event, for when the linked container
 * exists only as an external id. The link type and the direction and removal flags come from
 * StubLinkEventHandler. ArticleParentEventsReferencesProcessor builds the persistent event.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.references.ArticleParentEventsReferencesProcessor

class StubArticleParentEventHandler(
    path: String,
    timestamp: Long,
    author: User? = null,
    xdAuthor: XdUser? = null,
    target: XdProjectDocument,
    linkType: String,
    outbound: Boolean,
    removed: Boolean,
    externalLinkedContainerId: String
) : StubLinkEventHandler(path, timestamp, author, xdAuthor, target, linkType, outbound, removed, externalLinkedContainerId) {

    /**
     * Fails with ClassCastException unless the target is an XdArticle.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent {
        // The flags, link type and timestamp are passed on as they are, and
        // externalLinkedContainerId stands in for the container.
        return ArticleParentEventsReferencesProcessor.createStubEvent(
            target as XdArticle,
            externalLinkedContainerId,
            timestamp,
            xdAuthor,
            linkType,
            outbound,
            removed
        )
    }
}
