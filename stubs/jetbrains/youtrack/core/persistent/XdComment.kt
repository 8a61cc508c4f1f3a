// Stand-in for the host's comment: text, author, times and visibility.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp

abstract class XdComment(entity: Entity) : XdEntity(entity), XdTextContainer {
    var text by xdBlobStringProp()
    var author: XdUser? by xdLink0_1(XdUser)
    var updatedBy: XdUser? by xdLink0_1(XdUser)
    var created by xdLongProp()
    var updated by xdNullableLongProp()
    var deleted by xdBooleanProp()
    override var usesMarkdown by xdBooleanProp()

    override var markupText: String?
        get() = text
        set(value) {
            text = value
        }
    val permittedUser by xdLink0_N(XdUser)
    val permittedGroup by xdLink0_N(XdUserGroup)

    /** Limits the comment to the given groups and users; none given makes it visible to all. */
    fun setVisibility(groups: Iterable<XdUserGroup>, users: Iterable<XdUser>) {
        permittedGroup.clear()
        permittedUser.clear()
        groups.forEach { permittedGroup.add(it) }
        users.forEach { permittedUser.add(it) }
    }
}
