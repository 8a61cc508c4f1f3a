/*
 * Records a change of a multi-value custom field on an issue as an imported event. It carries the
 * old and new value collections, and turns them into a persisted issue field event once an author
 * user is supplied.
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

/**
 * The target is cast to XdIssue when it is passed to the superclass, so a non-issue document fails
 * with ClassCastException at construction.
 */
class MultiFieldEventHandler(
    path: String,
    timestamp: Long,
    author: User? = null,
    xdAuthor: XdUser? = null,
    target: XdProjectDocument,
    field: XdProjectCustomField,
    val oldValues: Iterable<Any?>,
    val newValues: Iterable<Any?>
) : FieldEventHandler(path, timestamp, author, xdAuthor, target as XdIssue, field) {

    /**
     * Casts the target again and hands the old and new value iterables unchanged to
     * `createIssueFieldEvent`.
     */
    override fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent? =
        XdImportedEvent.createIssueFieldEvent(target as XdIssue, xdAuthor, timestamp, field, oldValues, newValues)
}
