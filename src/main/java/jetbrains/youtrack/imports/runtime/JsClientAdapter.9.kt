package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.imports.api.AttachmentContentWithMetadata
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.runtime.handlers.transformAttachmentWithMetadataFromJS
import jetbrains.youtrack.imports.runtime.handlers.transformRequiredUser
import jetbrains.youtrack.scripts.persistent.requiredString
import org.graalvm.polyglot.Value

// Client that delegates its calls to functions of a JavaScript import script.
class JsClientAdapter : Client {
    /**
     * A missing or null result yields an empty list, so callers need not handle null.
     */
    override fun getUsers(group: UserGroup, skip: Int, top: Int): Iterable<User> {
        val functionName = "getUsers"
        return getOptionalListNoNulls<Value>(
          functionName,
          group.createJsRepresentation(UserGroup::id, UserGroup::name),
          skip,
          top
        )
          ?.map {
              // The label names the call and its arguments so a user the script returned in bad
              // shape can be traced to this request.
              transformRequiredUser(
                it,
                "getUsers({groupId:'${group.id}', groupName:'${group.name}'}, $skip, $top)"
              )
          } ?: emptyList()
    }

    override fun getAttachmentContent(
        project: ProjectInfo,
        document: DocumentInfo,
        attachment: Attachment,
    ): AttachmentContentWithMetadata {
        val functionName = "getAttachmentContent"
        // A null result from the script is an error here, unlike the optional calls, because every
        // attachment must have content.
        return callJs(
          functionName,
          project.createJsRepresentation(ProjectInfo::id, ProjectInfo::key, ProjectInfo::name),
          document.createJsRepresentation(mapOf("type" to document.type), DocumentInfo::id, DocumentInfo::key),
          attachment.createJsRepresentation(Attachment::id, Attachment::fileName, Attachment::mimeType)
        )
          ?.let { transformAttachmentWithMetadataFromJS(
            it as Value,
            "Attachment with id ${attachment.id} and  filename ${attachment.fileName}"
          ) }
          ?: throw createException(
          null,
          "JsClientAdapter.No_content_for_attachment_with_id_{0}_and_file_name_{1}",
          attachment.id, attachment.fileName
          )
    }

    override fun getTimestampFormats(): Iterable<String>? {
        val functionName = "getTimestampFormats"
        // Null is passed through rather than replaced by an empty list, so callers can tell "no
        // formats given" from "no formats".
        return getOptionalListNoNulls<Any>(
          functionName
        )
          ?.map { it.toString() }
    }

    override fun getTimeIntervalDelay(): Long {
        // A script without this function, or one returning null, gives a delay of zero.
        return callOptionalJs(
          "getTimeIntervalDelay"
        )
          ?.asLong()
          ?: 0
    }

    override fun getUserTimeZoneId(): String? {
        return callOptionalJs(
          "getUserTimeZoneId"
        )
          ?.toString()
    }

    companion object {
        // A predefined type for the last segment of the field id wins over the type given by the script
        private fun Value.typeName(fieldIdPath: String, fullPath: String) =
          PREDEFINED_FIELD_TYPES[fieldIdPath.substringAfterLast(".")]
            ?: requiredString("$fullPath.type")
    }
}
