/*
 * Maps each predefined import field to the handler class that processes it, and fails at
 * initialisation if any field is left without one. It also provides extension functions that read
 * reference, user and group lists, document target info and default visibility from a GraalVM
 * polyglot Value. Each list reader appends a property name to the caller's path. It then uses that
 * combined path both for the getProperty lookup and for the per-element transform.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.PredefinedField
import jetbrains.youtrack.imports.api.PredefinedField.*
import jetbrains.youtrack.imports.api.Reference
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string

import org.graalvm.polyglot.Value
import kotlin.reflect.KClass

val PER_FIELD_HANDLERS: Map<PredefinedField, KClass<out FieldHandler<out FieldValue>>> = mapOf(
        SUMMARY to SummaryHandler::class,
        DESCRIPTION to DescriptionHandler::class,
        CONTENT to ContentHandler::class,
        CREATED to CreatedHandler::class,
        UNAUTHORIZED_REPORTER to UnauthenticatedReporterHandler::class,
        UPDATED to UpdatedHandler::class,
        AUTHOR to AuthorHandler::class,
        UPDATED_BY to UpdaterHandler::class,
        ATTACHMENTS to AttachmentsHandler::class,
        COMMENTS to CommentsHandler::class,
        WORK_ITEMS to WorkItemsHandler::class,
        VISIBLE_TO_USERS to VisibleToUsersHandler::class,
        VISIBLE_TO_GROUPS to VisibleToGroupsHandler::class,
        WATCHERS to WatchersHandler::class,
        VOTERS to VotersHandler::class,
        LINKS to LinksHandler::class,
        PARENT to ParentArticleHandler::class,
        RESOLVED to ResolvedHandler::class,
        TAGS to TagsHandler::class,
        PROJECT to ProjectHandler::class,
        REFERENCES to ReferencesHandler::class
).also {
    // subtract yields the enum constants that have no key in the map. Any non-empty result throws
    // while this property is initialised, so adding a PredefinedField constant without registering
    // a handler here fails on first use of the map.
    val unusedFields = PredefinedField.values().subtract(it.keys)
    if (unusedFields.isNotEmpty()) throw UnsupportedOperationException("No handlers defined for predefined fields ${unusedFields.joinToString()}")
}

fun Value.references(path: String): List<Reference>? {
    val refsPath = "$path.references"
    // A null from getProperty gives a null list rather than an empty one. Each element is cast to
    // Value, and elements that transformReferenceFromJs maps to null are dropped.
    return getProperty(refsPath, "array", Iterable::class.java)?.mapNotNull { transformReferenceFromJs(it as Value, refsPath) }
}

fun Value.visibleToUsers(path: String): List<User>? {
    return optionalUsers("$path.visibleToUsers")
}

fun Value.visibleToGroups(path: String): List<UserGroup>? {
    return optionalGroups("$path.visibleToGroups")
}

fun Value.optionalUsers(path: String): List<User>? {
    // Elements are cast to a nullable Value before transforming, and elements whose transform
    // returns null are left out of the result.
    return getProperty(path, "array", Iterable::class.java)?.mapNotNull { transformOptionalUser(it as Value?, path) }
}

fun Value.optionalGroups(path: String): List<UserGroup>? {
    return getProperty(path, "array", Iterable::class.java)?.mapNotNull { transformOptionalGroup(it as Value?, path) }
}

/**
 * The key falls back to the id when string returns null, e.g. a target with only id "5" gives
 * DocumentInfo("5", "5").
 */
fun Value.toDocumentInfo(path: String): DocumentInfo {
    val id = requiredString("$path.target.id")
    return DocumentInfo(id, string("$path.target.key") ?: id)
}

/**
 * An absent defaultVisibility property is treated as false.
 */
fun Value.getDefaultVisibility(): Boolean = getBooleanProperty("defaultVisibility") ?: false
