// Stand-in for the host's dispatch to the module's handlers: project deletion, user merge and deletion, project field replacement.
package jetbrains.youtrack.core

import jetbrains.charisma.customfields.listener.CustomFieldChangeHandler
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.listeners.ProjectDeleteHandler
import jetbrains.youtrack.spring.runtime.ServiceLocator

/** Deletes the project: every ProjectDeleteHandler first, then the project. */
fun deleteProject(project: XdProject) = transactional {
    ServiceLocator.getBeans(ProjectDeleteHandler::class.java).forEach { it.handleDelete(project) }
    project.delete()
}

private val userMergeHandlers get() = ServiceLocator.getBeans(UserMergeHandler::class.java).sortedBy { it.getPriority() }

/** Merges one user into another: every UserMergeHandler moves what it keeps, then `from` is deleted. */
fun mergeUser(from: XdUser, into: XdUser) = transactional {
    userMergeHandlers.forEach { it.userMerged(from, into) }
    from.delete()
}

/** Deletes the user: every UserMergeHandler hands what it keeps on, then the user is deleted. */
fun deleteUser(deleted: XdUser, successor: XdUser) = transactional {
    userMergeHandlers.forEach { it.userDeleted(deleted, successor) }
    deleted.delete()
}

/** Replaces a project field with another: every CustomFieldChangeHandler, then the old field is deleted. */
fun replaceProjectField(from: XdProjectCustomField, to: XdProjectCustomField) = transactional {
    ServiceLocator.getBeans(CustomFieldChangeHandler::class.java).forEach { it.handleReplaceProjectField(from, to) }
    from.delete()
}
