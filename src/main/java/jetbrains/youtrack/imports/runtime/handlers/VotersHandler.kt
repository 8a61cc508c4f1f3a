package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.persistent.addVote

class VotersHandler : PredefinedUserFieldHandler("voters") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        // Casts to issue, so this handler expects issues only and fails with a cast error on
        // articles.
        convertedValues.forEach { (document as XdIssue).addVote(it) }
    }
}
