/*
 * Holds shared import helpers: a map from each predefined field to its handler class, plus
 * extension functions that read document links, users and groups from script objects. The map
 * checks itself when it is initialized, so a predefined field added without a handler makes
 * initialization fail. User and group lists are read from an array property, and entries that
 * convert to null are dropped.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.PredefinedField
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import org.mozilla.javascript.IdScriptableObject
import org.mozilla.javascript.Scriptable
import kotlin.reflect.KClass

/**
 * The target id must be present, and it stands in for a missing key; a target with id "A" and no
 * key gives DocumentInfo("A", "A").
 */
fun Scriptable.toDocumentInfo(path: String): DocumentInfo {
    val id = this.requiredString("$path.target.id")
    return DocumentInfo(id, this.string("$path.target.key") ?: id)
}

/**
 * Each field maps to a handler class reference, not to an instance.
 */
val PER_FIELD_HANDLERS: Map<PredefinedField, KClass<out FieldHandler<out FieldValue>>> =
    mapOf(
        PredefinedField.SUMMARY to SummaryHandler::class,
        PredefinedField.DESCRIPTION to DescriptionHandler::class,
        PredefinedField.CONTENT to ContentHandler::class,
        PredefinedField.CREATED to CreatedHandler::class,
        PredefinedField.UPDATED to UpdatedHandler::class,
        PredefinedField.AUTHOR to AuthorHandler::class,
        PredefinedField.UPDATED_BY to UpdaterHandler::class,
        PredefinedField.ATTACHMENTS to AttachmentsHandler::class,
        PredefinedField.COMMENTS to CommentsHandler::class,
        PredefinedField.WORK_ITEMS to WorkItemsHandler::class,
        PredefinedField.VISIBLE_TO_USERS to VisibleToUsersHandler::class,
        PredefinedField.VISIBLE_TO_GROUPS to VisibleToGroupsHandler::class,
        PredefinedField.WATCHERS to WatchersHandler::class,
        PredefinedField.VOTERS to VotersHandler::class,
        PredefinedField.LINKS to LinksHandler::class,
        PredefinedField.PARENT to ParentArticleHandler::class,
        PredefinedField.RESOLVED to ResolvedHandler::class,
        PredefinedField.TAGS to TagsHandler::class
    ).also {
        // subtract yields the enum entries that have no key here. An entry added to
        // PredefinedField without a line above lands in this set, and the throw below stops
        // initialization.
        val fieldsWithoutHandlers = PredefinedField.values().subtract(it.keys)
        if (fieldsWithoutHandlers.isNotEmpty())
            throw UnsupportedOperationException("No handlers defined for predefined fields ${fieldsWithoutHandlers.joinToString()}")
    }

/**
 * Both append the property name to path, so a path "p" reads "p.visibleToUsers" or
 * "p.visibleToGroups".
 */
fun IdScriptableObject.visibleToUsers(path: String): List<User>? = optionalUsers("$path.visibleToUsers")
fun IdScriptableObject.visibleToGroups(path: String): List<UserGroup>? = optionalGroups("$path.visibleToGroups")

/**
 * Gives null when getProperty yields null, but an empty list when every entry converts to null.
 * Each entry is converted with the array's own path, not an indexed one.
 */
fun IdScriptableObject.optionalUsers(path: String): List<User>? {
    return this.getProperty(path, "array", Iterable::class.java)?.mapNotNull { it.transformOptionalUser(path) }
}

fun IdScriptableObject.optionalGroups(path: String): List<UserGroup>? {
    return this.getProperty(path, "array", Iterable::class.java)?.mapNotNull { it.transformOptionalGroup(path) }
}
