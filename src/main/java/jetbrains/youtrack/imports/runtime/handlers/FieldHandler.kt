/*
 * Declares the contract for per-field import handlers and the functions that turn script-made
 * GraalVM values into import objects. A handler turns a raw value into its typed value with
 * transformFromJs, lets processValues adjust the project's schema, writes values with
 * setValuesToDocument, and reports history through asEventHandlers. The top-level converters share
 * one pattern: a null or absent value gives null, a bare string becomes an object whose id and
 * name are both that string, and an object is read property by property, with the id falling back
 * to the name.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.runtime.EventHandler
import java.io.ByteArrayInputStream
import java.io.InputStream
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.imports.api.AttachmentContentWithMetadata
import jetbrains.youtrack.imports.api.AttachmentContentWithMetadataImpl
import jetbrains.youtrack.imports.api.AttachmentMetaData
import jetbrains.youtrack.imports.api.ErroneousAttachmentContent
import jetbrains.youtrack.imports.api.Reference
import jetbrains.youtrack.imports.api.ResponseBasedAttachmentContent
import jetbrains.youtrack.imports.api.UserType
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.scripts.http.ClientWrapper
import jetbrains.youtrack.scripts.persistent.ScriptOutputPropertyException
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredOptionalString
import jetbrains.youtrack.scripts.persistent.string
import org.apache.commons.codec.binary.Base64
import org.graalvm.polyglot.Value

/**
 * The open members have empty defaults: no users or groups, no preparation step and no event list.
 */
abstract class FieldHandler<V : FieldValue>(val fieldId: String) {

  open fun extractUsers(value: V): Iterable<User> = emptyList()
  open fun extractGroups(value: V): Iterable<UserGroup> = emptyList()

  abstract fun transformFromJs(no: Any, path: String): V
  abstract fun processValues(values: Iterable<V>, project: XdProject)

  abstract fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean)

  open fun prepareData(project: ProjectInfo, document: DocumentInfo, isDocumentNew: Boolean) {}

  abstract fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long,
                      addedValuesHandler: FieldHandler<*>
  ): List<EventHandler>


  /**
   * null means this handler produces no events from this method.
   */
  open fun createEventFromFieldHandlers(path: String, info: DocumentInfo, isDocumentNew: Boolean): List<EventHandler>? {
    return null
  }

}

private fun transformUserFromJs(value: Value, path: String): User {
    // The name comes from the name or value property, and a missing id falls back to it, so a user
    // given only by name has equal id and name.
    val name = value.requiredOptionalString("$path.name", "$path.value")
    val id = value.id(path) ?: name
    val email = value.string("$path.email")
    val fullName = value.string("$path.fullName")
    val banned = value.getBooleanProperty("$path.banned") ?: false
    val deleted = value.getBooleanProperty("$path.deleted") ?: false
    // The type matches a UserType constant name in any letter case; an absent type gives null, and
    // an unknown one throws an exception naming the path.
    val userType = value.string("$path.userType")?.let { type ->
        UserType.values().find { it.name.equals(type, ignoreCase = true) }
            ?: throw createException(null, "JSClientAdapter.User_{0}_has_unknown_type_{1}", path, type)
    }
    return User(id, name, fullName, email, banned, deleted, userType)
}

fun transformAttachmentWithMetadataFromJS(no: Value, path: String): AttachmentContentWithMetadata {

    // A "$$raw" member carries an HTTP response: success streams the response body, a failure
    // keeps only the status code, and an exception response keeps the exception. In every other
    // case the data property is read instead.
    val response = no.getMember("\$\$raw")
        ?.`as`(ClientWrapper.Request.Response::class.java)
    if (response is ClientWrapper.Request.ConventionalResponse) {
        return if (response.isSuccess) {
            ResponseBasedAttachmentContent(response)
        } else {
            ErroneousAttachmentContent(null, response.code)
        }
    } else if (response is ClientWrapper.Request.ExceptionResponse) {
        return ErroneousAttachmentContent(response.exception, null)
    }

    // data may be a string, an InputStream or a polyglot Value, and it must be present.
    val data = no.getProperty("$path.data", "string|object|object", String::class.java, InputStream::class.java, Value::class.java)
        ?: throw ScriptOutputPropertyException("$path.data", "object, string")

    // metadata is optional; without it mimeType and charset stay null.
    val metadata = no.getMember("metadata")
    val mimeType = metadata?.string("$path.mimeType")
    val charset = metadata?.string("$path.charset")

    val inputStream = when {
        data is InputStream -> data
        // A string is read as base64, so "aGk=" becomes the two bytes of "hi".
        data is String -> {
            val binary = Base64.decodeBase64(data)
            ByteArrayInputStream(binary)
        }
        // A Value is accepted only when it wraps a host InputStream, which is unwrapped; anything
        // else throws.
        data is Value && data.isHostObject && data.asHostObject<Any>() is InputStream -> data.asHostObject<InputStream>()
        else -> throw RuntimeException("AttachmentWithContent.data should be InputStream or base64 encoded string")
    }

    return AttachmentContentWithMetadataImpl(
        inputStream,
        AttachmentMetaData(mimeType = mimeType, charset = charset))
}

fun transformGroupFromJs(no: Value, path: String): UserGroup {
    val name = no.requiredOptionalString("$path.name", "$path.value")
    // With no id, the group name is used as its id.
    val id = no.string("$path.id") ?: name
    return UserGroup(id, name)
}

// Only 'page' references are mapped to the article entity type
fun transformReferenceFromJs(no: Value, path: String): Reference {
    val refType = no.getProperty("$path.type", "string", String::class.java)
    // Any other type, including a missing one, gives an empty type string.
    val type = if (refType == "page") XdArticle.entityType else ""
    // linkedDocumentId and refToReplace are required, while link may be null.
    val linkedDocumentId = no.getRequiredProperty("$path.linkedDocumentId", "string", String::class.java)
    val refToReplace = no.getRequiredProperty("$path.refToReplace", "string", String::class.java)
    val link = no.getProperty("$path.link", "string", String::class.java)
    return Reference(type, linkedDocumentId, refToReplace, link)
}

/**
 * A string is sent to construct and any other non-null value to transform; null or JS null gives
 * null.
 */
private fun <T> transformOptional(
    source: Value?,
    path: String,
    transform: (Value) -> T?,
    construct: (String) -> T?
): T? {
    return when {
        source == null
            || source.isNull -> null
        source.isString -> construct(source.toString())
        else -> transform(source)
    }
}

/**
 * Branches like transformOptional, but a null result from any branch throws an exception naming
 * the path.
 */
private fun <T> transformRequired(
    source: Value?,
    path: String,
    transform: (Value) -> T?,
    construct: (String) -> T?
): T {
    val o = when {
        source == null
            || source.isNull -> null
        source.isString -> construct(source.toString())
        else -> transform(source)
    }
    return o ?: throw createException(null, "JsClientAdapter.{0}_is_null_or_undefined", path)
}

internal fun transformRequiredUser(source: Value, path: String): User {
    // Missing values and JS null both throw an exception naming the path.
    return transformOptionalUser(source, path) ?: throw createException(null, "JsClientAdapter.{0}_is_null_or_undefined", path)
}

internal fun transformOptionalUser(source: Value?, path: String): User? {
    return when {
        source == null
            || source.isNull -> null
        // A bare string is both the user id and the name.
        source.isString -> source.toString().let { User(it, it) }
        else -> transformUserFromJs(source, path)
    }
}

internal fun transformOptionalGroup(source: Value?, path: String): UserGroup? {
    return when {
        source == null
            || source.isNull -> null
        // A bare string is both the group id and the name.
        source.isString -> source.toString().let { UserGroup(it, it) }
        else -> transformGroupFromJs(source, path)
    }
}
