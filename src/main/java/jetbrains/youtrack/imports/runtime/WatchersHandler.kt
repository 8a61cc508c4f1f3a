/*
 * Makes each converted user watch the target document. It returns no event handlers, so watching
 * is applied directly without any history events.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.article.notifications.watch
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.scripts.extensions.watchIssue

class WatchersHandler : PredefinedUserFieldHandler("watchers") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        for (user in convertedValues) {
            // For an issue, the user is the receiver of the call; for an article, the document is.
            // A document of any other type is skipped silently for every user.
            when (document) {
                is XdIssue -> user.watchIssue(document)
                is XdArticle -> document.watch(user)
            }
        }
    }

    override fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler> =
            emptyList()
}
