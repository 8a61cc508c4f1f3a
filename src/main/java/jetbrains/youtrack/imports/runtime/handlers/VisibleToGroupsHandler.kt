/*
 * Applies imported visibility groups to a document. For an issue, the project's visibility policy
 * is asked whether these groups, with no users, may be set. If it refuses, the policy applies its
 * own visibility and the imported groups are dropped. Otherwise, and for any non-issue document,
 * the groups are added to permittedGroup, whose property name is also the link name.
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

class VisibleToGroupsHandler : PredefinedGroupFieldHandler("visibleToGroups") {
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        if (document is XdIssue) {
            val policy = document.project.visibilityPolicy
            val users = XdUser.emptyQuery()
            // No converted values give an empty query; otherwise null entries are removed and the
            // remaining entities are wrapped into a group query.
            val groups = if (convertedValues.isEmpty()) {
                XdUserGroup.emptyQuery()
            } else {
                XdUserGroup.all().query(IterableDecorator(convertedValues.filterNotNull().map { it.entity }))
            }
            // On refusal the method returns before addAll, so none of the imported groups are
            // stored.
            if (!policy.canChangeVisibility(document, users, groups)) {
                document.project.visibilityPolicy.applyVisibility(document)
                return
            }
        }
        document.permittedGroup.addAll(convertedValues)
    }

    override fun getDbLinkName(): String = XdProjectDocument::permittedGroup.name
}
