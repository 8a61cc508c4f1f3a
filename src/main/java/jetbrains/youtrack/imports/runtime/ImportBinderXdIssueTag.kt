/*
 * Turns an imported tag into a persistent issue tag for one project, choosing its owner and, for a
 * newly made tag, copying read, update and use permissions from the import data. The public entry
 * point goes straight to creation: the owner is resolved first, then the tag is fetched or made by
 * name under that owner, and only then are the permission sets filled, since they are attached to
 * the tag entity.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.imports.api.Tag
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.scripts.extensions.getTag
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.workflow.api.team
import kotlinx.dnq.query.addAll

class ImportBinderXdIssueTag(private val xdProject: XdProject) : ImportBinder<Tag, XdIssueTag> {

    override fun findOrCreateXdEntity(value: Tag): XdIssueTag {
        return createNewXdIssueTag(value).also {
            importPersistenceLogger.debug { "Created new tag ${value.hr} -> ${it.info}" }
        }
    }

    private fun findByExternalId(value: Tag): XdIssueTag? = XdIssueTag.findByExternalId(value.id)

    private fun createNewXdIssueTag(value: Tag): XdIssueTag {
        // An imported owner is kept only if it resolves to a user allowed to create watch folders;
        // otherwise the default owner from getDefaultOwner is used.
        val owner = value.owner?.let { ImportFinderXdUser.findUser(it)?.takeIf { user -> security.hasPermission(user, Permission.CREATE_WATCH_FOLDER) } } ?: getDefaultOwner(xdProject)
        val tag = checkNotNull(XdIssueTag.getTag(owner, unforbid(value.name, "&,"), true)) { "A tag should have been created owned by ${owner.login}" }
        // Permissions are only initialized for a tag that has just been created
        if (tag.isNew) {
            updatePermittedReadAndUpdate(tag, value)
            updatePermittedUse(tag, value)
        }
        return tag
    }

    private fun findUser(user: User) = ImportFinderXdUser.findUser(user)

    private fun findGroup(group: UserGroup) = ImportFinderXdUserGroup.findGroup(group)

    private fun updatePermittedReadAndUpdate(xdTag: XdIssueTag, tag: Tag) {
        val visibleGroups: List<XdUserGroup> = tag.visibleToGroups?.map { findGroup(it) } ?: emptyList()
        val visibleUsers: List<XdUser> = tag.visibleToUsers?.map { findUser(it) } ?: emptyList()
        // The project team always gets read access on top of the listed groups; a null visibility
        // list adds no groups or users.
        xdTag.permittedReadUserGroups.addAll(visibleGroups + xdProject.team)
        xdTag.permittedReadUsers.addAll(visibleUsers)

        // A null edit list falls back to the visible list, which does not include the project
        // team, while an empty list grants no update rights; for example visibleToGroups [A] with
        // editableByGroups null gives update groups [A].
        val editableByGroups: List<XdUserGroup> = tag.editableByGroups?.map { findGroup(it) } ?: visibleGroups
        val editableByUsers: List<XdUser> = tag.editableByUsers?.map { findUser(it) } ?: visibleUsers
        xdTag.permittedUpdateUserGroups.addAll(editableByGroups)
        xdTag.permittedUpdateUsers.addAll(editableByUsers)
    }

    private fun updatePermittedUse(xdTag: XdIssueTag, tag: Tag) {
        // Null usable-by lists leave the tag's use permissions empty.
        val groups: List<XdUserGroup> = tag.usableByGroups?.map { findGroup(it) } ?: emptyList()
        val users: List<XdUser> = tag.usableByUsers?.map { findUser(it) } ?: emptyList()

        xdTag.permittedTagGroups.addAll(groups)
        xdTag.permittedTagUsers.addAll(users)
    }

    private fun getDefaultOwner(xdProject: XdProject): XdUser {
        // The project leader owns the tag if allowed to create watch folders; otherwise the import
        // user does.
        return xdProject.leader.takeIf { security.hasPermission(it, Permission.CREATE_WATCH_FOLDER) } ?: XdImportUser.get()
    }

}
