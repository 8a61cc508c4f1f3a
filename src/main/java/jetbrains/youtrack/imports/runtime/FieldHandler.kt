/*
 * Defines the per-field contract for importing values from script output, plus helpers that turn
 * Rhino script objects into enum elements, users, groups and attachment content. Subclasses
 * convert raw values in transformFromJs, resolve them against a project in processValues, and
 * write them through setValuesToDocument or expand them into event handlers with asEventHandlers.
 * The user and group helpers accept either an object or a bare name string. Attachment data may be
 * a stream, a wrapped Java stream or base64 text.
 */
package jetbrains.youtrack.imports.runtime

import java.io.ByteArrayInputStream
import java.io.InputStream
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.AttachmentContentWithMetadata
import jetbrains.youtrack.imports.api.AttachmentMetaData
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.EnumElement
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.scripts.persistent.ScriptOutputPropertyException
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.requiredOptionalNullableString
import jetbrains.youtrack.scripts.persistent.requiredOptionalString
import jetbrains.youtrack.scripts.persistent.string
import org.apache.commons.codec.binary.Base64
import org.mozilla.javascript.NativeJavaObject
import org.mozilla.javascript.ScriptableObject

abstract class FieldHandler<out V : FieldValue>(val fieldName: String) {
    /**
     * Both extractors return nothing by default; overrides report the users or groups a value
     * refers to, as GroupFieldHandler does for groups.
     */
    open fun extractUsers(value: @UnsafeVariance V): Iterable<User> = emptyList()

    open fun extractGroups(value: @UnsafeVariance V): Iterable<UserGroup> = emptyList()

    /**
     * path locates the value in the script output; the helpers below build property paths such as
     * "$path.name" from it for lookups and error reports.
     */
    abstract fun transformFromJs(no: Any, path: String): @UnsafeVariance V

    abstract fun processValues(values: Iterable<@UnsafeVariance V>, project: XdProject)

    abstract fun setValuesToDocument(fieldHr: String, document: XdProjectDocument)

    /**
     * Does nothing unless overridden, so handlers that need no per-document setup can ignore it.
     */
    open fun prepareData(project: ProjectInfo, document: DocumentInfo) {}

    abstract fun asEventHandlers(document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): Iterable<EventHandler>

    open fun createEventFromFieldHandlers(): Iterable<EventHandler>? = null
}

/**
 * The name is read under the property paths $path.name and $path.value. archived defaults to false
 * when absent, so an object with only a name yields a non-archived element.
 */
internal fun transformEnumFromJs(no: ScriptableObject, path: String): EnumElement {
    val name = no.requiredOptionalNullableString("$path.name", "$path.value")
    val description = no.string("$path.description")
    val archived = no.getBooleanProperty("$path.archived") ?: false
    return EnumElement(name, description, archived)
}

/**
 * login is read under $path.name and $path.value, and id falls back to login when no id is found.
 * For example, {name: "jdoe"} gives id and login both "jdoe"; banned defaults to false.
 */
internal fun transformUserFromJs(no: ScriptableObject, path: String): User {
    val login = no.requiredOptionalString("$path.name", "$path.value")
    val id = no.id(path) ?: login
    val email = no.string("$path.email")
    val fullName = no.string("$path.fullName")
    val banned = no.getBooleanProperty("$path.banned") ?: false
    return User(id, login, fullName, email, banned)
}

/**
 * Missing data throws ScriptOutputPropertyException naming $path.data, so a result always carries
 * a content stream.
 */
fun transformAttachmentWithMetadataFromJS(no: ScriptableObject, path: String): AttachmentContentWithMetadata {
    val data = no.getProperty("$path.data", "object|object|string", NativeJavaObject::class.java, InputStream::class.java, String::class.java)
    if (data != null) {
        // Metadata is optional; without it, mediaType and charset stay null.
        val metaData = no.get("metadata") as? ScriptableObject
        val mediaType = metaData?.string("$path.mimeType")
        val charset = metaData?.string("$path.charset")
        // data may be a stream, a base64 encoded string or a wrapped Java stream
        val content: InputStream = when (data) {
            is InputStream -> data
            is String -> ByteArrayInputStream(Base64.decodeBase64(data))
            is NativeJavaObject -> {
                // A wrapped Java object is accepted only when its unwrapped value is an
                // InputStream; any other wrapped value fails with the message below.
                if (data.unwrap() is InputStream) {
                    data.unwrap() as InputStream
                } else {
                    throw RuntimeException("AttachmentWithContent.data should be InputStream or base64 encoded string")
                }
            }
            else -> {
                // Any other data type, such as a number, is rejected with the same message.
                throw RuntimeException("AttachmentWithContent.data should be InputStream or base64 encoded string")
            }
        }

        return AttachmentContentWithMetadata(content, AttachmentMetaData(mediaType, charset))
    } else {
        throw ScriptOutputPropertyException("$path.data", "object,function", arrayOf<Class<*>>(InputStream::class.java, String::class.java), null, null)
    }
}

/**
 * id falls back to the name when $path.id is absent, so {name: "devs"} yields UserGroup("devs",
 * "devs").
 */
internal fun transformGroupFromJs(no: ScriptableObject, path: String): UserGroup {
    val name = no.requiredOptionalString("$path.name", "$path.value")
    val id = no.string("$path.id") ?: name
    return UserGroup(id, name)
}

// A value is given either as a JS object or as a plain name string
private fun <T> transformOptional(source: Any?, path: String,
                                  transform: (ScriptableObject) -> T?,
                                  construct: (name: String) -> T?
): T? = when (source) {
        // Null input yields null rather than an error, so an absent user or group stays absent;
        // types other than object or string throw with the path and the found value.
        null -> null
        is ScriptableObject -> transform(source)
        is CharSequence -> construct(source.toString())
        else -> throw createException(null, "JsClientAdapter.Incorrect_user_representation_at_{0}_Should_be_string_or_object_found_{1}", path, source)
    }

/**
 * A bare string such as "jdoe" becomes User("jdoe", "jdoe"), with the string filling both
 * constructor arguments.
 */
internal fun transformOptionalUser(source: Any?, path: String) =
        transformOptional(source, path, { transformUserFromJs(it, path) }, { User(it, it) })

/**
 * Likewise, "devs" becomes UserGroup("devs", "devs").
 */
internal fun transformOptionalGroup(source: Any?, path: String) =
        transformOptional(source, path, { transformGroupFromJs(it, path) }, { UserGroup(it, it) })
