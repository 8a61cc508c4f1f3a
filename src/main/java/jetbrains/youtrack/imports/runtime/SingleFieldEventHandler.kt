/*
 * Turns one imported change of a single custom field into a persisted field event on an issue. The
 * target is cast to XdIssue as it is passed to FieldEventHandler, so building this handler with
 * any other document throws ClassCastException.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.createIssueFieldEvent

class SingleFieldEventHandler(
    path: String,
    timestamp: Long,
    author: User? = null,
    xdAuthor: XdUser? = null,
    target: XdProjectDocument,
    field: XdProjectCustomField,
    val oldValue: Any?,
    val newValue: Any?
) :
    FieldEventHandler(path, timestamp, author, xdAuthor, target as XdIssue, field) {
    /**
     * Old and new values go to createIssueFieldEvent unchanged, and the author is the XdUser
     * argument, not the constructor's optional User.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent? {
        return XdImportedEvent.createIssueFieldEvent(
            target as XdIssue,
            xdAuthor,
            timestamp,
            field,
            oldValue,
            newValue
        )
    }
}
