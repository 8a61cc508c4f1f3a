/*
 * Records a vote from each converted user on an issue and produces no event handlers, so votes
 * appear in no imported history.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.persistent.addVote

class VotersHandler : PredefinedUserFieldHandler("voters") {
    /**
     * The document must be an XdIssue; any other document type raises ClassCastException at the
     * first user.
     */
    override fun setValuesToDocument(fieldHr: String, issue: XdProjectDocument) {
        for (user in convertedValues) {
            (issue as XdIssue).addVote(user)
        }
    }

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> =
            emptyList()
}
