/*
 * Extension properties that render entities as short labels for logs. `hr` formats imported API
 * objects in braces, and `info` formats persisted entities in square brackets. Each property only
 * reads fields and builds a string, except `XdProjectDocument.info`, which can throw.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.XdAttachment
import jetbrains.youtrack.core.persistent.XdComment
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.imports.api.Comment
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.imports.api.ProjectFieldInfo
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.Tag
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.api.WorkItem
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.timetracking.persistence.XdIssueWorkItem

/**
 * For example, a project with id 7 and key ABC yields {Project id:7, key:ABC}.
 */
val ProjectInfo.hr: String get() = "{Project id:$id, key:$key}"

/**
 * The type part comes from `ytfy(multiValue)` on the field type, and falls back to ? when the type
 * is null.
 */
val ProjectFieldInfo.hr: String get() = "{Field id:$id, name:$name, type:${type?.ytfy(multiValue) ?: "?"}}"

val User.hr: String get() = "{User id:${id}, name:${name}}"
val UserGroup.hr: String get() = "{UserGroup id:${id}, name:${name}}"

val Issue.hr: String get() = "{Issue id:${id}, key:${key}}"
val Article.hr: String get() = "{Article id:${id}, key:${key}}"

/**
 * The name shown here is the attachment's file name, not a separate display name.
 */
val Attachment.hr: String get() = "{Attachment id:${id}, name:${fileName}}"
val Comment.hr: String get() = "{Comment id:${id}}"

val Tag.hr: String get() = "{Tag id:${id}, name:${name}}"
val WorkItem.hr: String get() = "{WorkItem id:${id}}"


/**
 * The prototype type is written by its `name`.
 */
val XdCustomFieldPrototype.info: String get() = "[Prototype id:${xdId}, name:${name}, type:${type.name}]"
/**
 * A project field has no name of its own here, so the name and type are read from its prototype.
 */
val XdProjectCustomField.info: String get() = "[Field id:${xdId}, name:${prototype.name}, type:${prototype.type.name}]"

val XdProject.info: String get() = "[Project id:${xdId}, shortName:${shortName}]"

val XdUser.info: String get() = "[User id:${xdId}, login:${login}]"
val XdUserGroup.info: String get() = "[UserGroup id:${xdId}, name:${name}]"

/**
 * Dispatches on the runtime class. After the smart cast, `this.info` resolves to the more specific
 * `XdIssue.info` or `XdArticle.info` extension, so it does not recurse into this property. Any
 * other document subtype throws IllegalArgumentException, with the entity type, id and readable
 * key in the message.
 */
val XdProjectDocument.info: String get() = when (this) {
    is XdIssue -> this.info
    is XdArticle -> this.info
    else -> throw IllegalArgumentException("Unsupported project document " +
            "[${this.entity.type} id:${this.entity.id} key:${this.idReadable}]")
}

val XdIssue.info: String get() = "[Issue id:${xdId}, key:${idReadable}]"
val XdArticle.info: String get() = "[Article id:${xdId}, key:${idReadable}]"

val XdAttachment.info: String get() = "[Attachment id:${xdId}, name:${name}]"
val XdComment.info: String get() = "[Comment id:${xdId}]"

val XdIssueTag.info: String get() = "[IssueTag id:${xdId} name:${name}]"

val XdIssueWorkItem.info: String get() = "[IssueWorkItem id:${xdId}]"
