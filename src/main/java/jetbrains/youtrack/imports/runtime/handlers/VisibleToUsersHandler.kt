/*
 * Applies imported visibility users to a document. For an issue, the project's visibility policy
 * checks these users, with no groups, before anything is written. If it refuses, the policy
 * applies its own visibility and the users are dropped. Otherwise, and for any non-issue document,
 * the users are added to permittedUser, whose property name is also the link name.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.main.isEmpty
import jetbrains.exodus.query.IterableDecorator
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup

import kotlinx.dnq.query.addAll
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.query

class VisibleToUsersHandler : PredefinedUserFieldHandler("visibleToUsers") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        if (document is XdIssue) {
            val policy = document.project.visibilityPolicy
            // No converted values give an empty query; otherwise null entries are removed and the
            // remaining entities are wrapped into a user query.
            val users = if (convertedValues.isEmpty()) {
                XdUser.emptyQuery()
            } else {
                XdUser.all().query(IterableDecorator(convertedValues.filterNotNull().map { it.entity }))
            }
            val groups = XdUserGroup.emptyQuery()
            // On refusal the method returns before addAll, so none of the imported users are
            // stored.
            if (!policy.canChangeVisibility(document, users, groups)) {
                document.project.visibilityPolicy.applyVisibility(document)
                return
            }
        }
        document.permittedUser.addAll(convertedValues)
    }

    override fun getDbLinkName(): String  = XdProjectDocument::permittedUser.name
}
