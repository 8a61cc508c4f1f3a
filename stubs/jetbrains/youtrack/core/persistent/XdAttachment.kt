// Stand-in for the host's attachment: a named file with its content held in memory.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.Base64

abstract class XdAttachment(entity: Entity) : XdEntity(entity) {
    var name by xdRequiredStringProp()
    var mimeType by xdStringProp()
    var charset by xdStringProp()
    var size by xdLongProp()
    var created by xdLongProp()
    var updated by xdLongProp()
    var author: XdUser? by xdLink0_1(XdUser)
    var removed by xdBooleanProp()
    /** Users and groups that may see the attachment; both empty means visible to all. */
    val permittedUser by xdLink0_N(XdUser)
    val permittedGroup by xdLink0_N(XdUserGroup)

    /** The file's bytes, kept in the entity as a base64 blob; read as a new stream each time. */
    var content: InputStream
        get() = ByteArrayInputStream(entity.getBlobString("content")?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0))
        set(value) {
            val bytes = value.use { it.readBytes() }
            entity.setBlobString("content", Base64.getEncoder().encodeToString(bytes))
            size = bytes.size.toLong()
        }

    /** The file name and, from it, the extension. */
    var extension by xdStringProp()

    fun setNameAndExtension(fileName: String) {
        name = fileName
        extension = fileName.substringAfterLast('.', "").ifEmpty { null }
    }
}
