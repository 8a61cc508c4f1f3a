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
    val permittedUsers by xdLink0_N(XdUser)
    val permittedGroups by xdLink0_N(XdUserGroup)

    /** The bytes of the file, kept in the entity as a base64 blob. */
    var content: ByteArray
        get() = entity.getBlobString("content")?.let { Base64.getDecoder().decode(it) } ?: ByteArray(0)
        set(value) {
            entity.setBlobString("content", Base64.getEncoder().encodeToString(value))
            size = value.size.toLong()
        }

    fun setContent(stream: InputStream) {
        content = stream.use { it.readBytes() }
    }
}
