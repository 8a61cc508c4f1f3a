/*
 * Adds each converted user as a watcher of the document. For an issue the user watches it through
 * watchIssue, and for an article the article's watch is called. Any other document type is
 * silently skipped.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.article.notifications.watch
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.scripts.extensions.watchIssue

class WatchersHandler : PredefinedUserFieldHandler("watchers") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        convertedValues.forEach { user ->
            when (document) {
                is XdIssue -> user.watchIssue(document)
                is XdArticle -> document.watch(user)
            }
        }
    }

}
