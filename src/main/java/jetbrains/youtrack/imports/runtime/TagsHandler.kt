/*
 * Turns imported tag objects from script values into IssueTag records, then resolves each one to a
 * stored tag, and finally attaches those tags to an issue. processValues must run before
 * setValuesToDocument because it is the only place that initializes the lateinit convertedValues.
 * Without it, reading that field throws UninitializedPropertyAccessException. Tags produce no
 * history events. The owner and the users and groups a tag is visible to are exposed for user and
 * group extraction.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.imports.api.IssueTag
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.leader
import jetbrains.youtrack.scripts.extensions.getTag
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.workflow.api.team
import kotlinx.dnq.query.addAll
import org.mozilla.javascript.IdScriptableObject

internal class TagsHandler : FieldHandler<IssueTag>("tags") {
    private lateinit var convertedValues: Iterable<XdIssueTag>

    override fun transformFromJs(no: Any, path: String): IssueTag {
        val obj = no as IdScriptableObject
        val tagName = obj.requiredString("$path.name")
        // When id returns null, the tag name is also used as the id, so a tag named "bug" with no
        // id gets the id "bug".
        return IssueTag(
            id = id(obj, path) ?: tagName,
            name = tagName,
            owner = transformOptionalUser(obj["owner"], "$path.owner"),
            visibleToUsers = obj.visibleToUsers(path),
            visibleToGroups = obj.visibleToGroups(path),
            editableByUsers = obj.optionalUsers("$path.editableByUsers"),
            editableByGroups = obj.optionalGroups("$path.editableByGroups")
        )
    }

    override fun processValues(values: Iterable<IssueTag>, project: XdProject) {
        val leader = project.leader
        // The project leader is the fallback owner only if they hold CREATE_WATCH_FOLDER;
        // otherwise the import user from XdImportUser.get() is used.
        val options = if (leader.hasPermission(Permission.CREATE_WATCH_FOLDER)) {
            leader
        } else {
            null
        }
        val fallbackTagOwner = options ?: XdImportUser.get()
        // Any tag whose name is empty after unforbid is dropped with a warning, so it never
        // reaches getTag.
        convertedValues = values.filter { tag ->
            val sanitizedTagName = tag.name.unforbid()
            if (sanitizedTagName.isEmpty()) {
                logger.warn { "Tag name is empty after sanitizing, original name is ${tag.name}, skipping it" }
                false
            } else {
                true
            }
        }.map { tag ->
            logger.error { "TAGNAH ${tag.name} || ${tag.name.unforbid()}" }
            // The source owner is used only if it resolves to a user who holds
            // CREATE_WATCH_FOLDER; in every other case the fallback owner is used.
            val tagOwner = tag.owner?.let { findUser(it) }
                ?.takeIf { owner -> owner.hasPermission(Permission.CREATE_WATCH_FOLDER) } ?: fallbackTagOwner
            // A null result from getTag throws IllegalStateException through error, naming the
            // owner's login.
            val dbTag = XdIssueTag.getTag(tagOwner, tag.name.unforbid(), true) ?: error("A tag should have been created owned by ${tagOwner.login}")
            val visibleToGroups = tag.visibleToGroups?.map { findGroup(it) } ?: emptyList()
            val visibleToUsers = tag.visibleToUsers?.map { findUser(it) } ?: emptyList()
            // Access lists are filled only on newly created tags, so a tag that already exists
            // keeps its permissions. The same groups, plus the project team when it is non-null,
            // get both read and update access, and so do the same users.
            if (dbTag.isNew) {
                val groups = visibleToGroups + listOfNotNull(project.team)
                val users = visibleToUsers
                dbTag.permittedReadUserGroups.addAll(groups)
                dbTag.permittedUpdateUserGroups.addAll(groups)
                dbTag.permittedReadUsers.addAll(users)
                dbTag.permittedUpdateUsers.addAll(users)
            }
            dbTag
        }
    }

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        // Each tag is applied to the document cast to XdIssue, so any other document type fails
        // with ClassCastException.
        convertedValues.forEach { tag ->
            tag.tagIssue(document as XdIssue)
        }
    }

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        return emptyList()
    }

    override fun extractUsers(value: IssueTag): Iterable<User> = listOfNotNull(value.owner) + (value.visibleToUsers
        ?: emptyList())

    override fun extractGroups(value: IssueTag): Iterable<UserGroup> = value.visibleToGroups ?: emptyList()
}
