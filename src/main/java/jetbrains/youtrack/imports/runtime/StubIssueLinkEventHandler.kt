/*
 * Records an issue link change as a stub event, for when the issue on the other side exists only
 * as an external id. The constructor's eventTarget becomes the inherited target, and
 * IssueLinkEventsReferencesProcessor builds the persistent event from the inherited fields.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.references.IssueLinkEventsReferencesProcessor

class StubIssueLinkEventHandler(
    path: String,
    timestamp: Long,
    author: User? = null,
    xdAuthor: XdUser? = null,
    eventTarget: XdProjectDocument,
    linkType: String,
    outbound: Boolean,
    removed: Boolean,
    externalLinkedContainerId: String //Placeholder id for not yet-imported object.
) : StubLinkEventHandler(path, timestamp, author, xdAuthor, eventTarget, linkType, outbound, removed, externalLinkedContainerId) {

    /**
     * The target must be an XdIssue, or the cast throws.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent {
        // The link type, direction, removal flag and timestamp are passed on unchanged, together
        // with the placeholder id of the other side.
        return IssueLinkEventsReferencesProcessor.createStubEvent(
            target as XdIssue,
            externalLinkedContainerId,
            timestamp,
            xdAuthor,
            linkType,
            outbound,
            removed
        )
    }
}
