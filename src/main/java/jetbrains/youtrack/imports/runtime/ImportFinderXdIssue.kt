/*
 * Resolves an import document to the stored issue whose external ID matches its ID, or null when
 * none was imported.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.scripts.persistent.findByExternalId

object ImportFinderXdIssue : ImportFinderXdProjectDocument<XdIssue>() {
    override fun findXdProjectDocument(document: Document): XdIssue? {
        return findByExternalId(XdIssue, document.id)
    }
}
