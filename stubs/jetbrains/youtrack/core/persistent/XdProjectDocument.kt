// Stand-in for the host's project document: the common part of issues and articles.
package jetbrains.youtrack.core.persistent

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import kotlinx.dnq.XdEntity
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

abstract class XdProjectDocument(entity: Entity) : XdEntity(entity), XdTextContainer {
    var project: XdProject by xdLink1(XdProject)
    var numberInProject by xdLongProp()
    var summary by xdStringProp()
    var description by xdBlobStringProp()

    override var markupText: String?
        get() = description
        set(value) {
            description = value
        }
    var created by xdLongProp()
    var updated by xdNullableLongProp()
    var reporter: XdUser? by xdLink0_1(XdUser)
    var updatedBy: XdUser? by xdLink0_1(XdUser)
    var deleted by xdBooleanProp()
    /** The plugin configuration (channel) through which the document was created, if any. */
    var channel: XdPluginConfiguration? by xdLink0_1(XdPluginConfiguration)
    override var usesMarkdown by xdBooleanProp()
    /** Users and groups that may see the document; both empty means visible to all. */
    val permittedUser by xdLink0_N(XdUser)
    val permittedGroup by xdLink0_N(XdUserGroup)

    /** The key shown to people: project key and number. */
    val idReadable: String get() = "${project.shortName}-$numberInProject"
}
