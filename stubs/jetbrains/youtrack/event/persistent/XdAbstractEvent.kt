// Stand-in for the host's stored events: who changed what member of an entity when, with the old and new values.
package jetbrains.youtrack.event.persistent

import jetbrains.charisma.event.InMemoryEventType
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.events.XdEventType
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

abstract class XdAbstractEvent(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdAbstractEvent>() {
        /** The link of the event that holds the values added to the member. */
        fun linkToAddedValues(memberName: String?): String = "$memberName.added"

        /** The link of the event that holds the values removed from the member. */
        fun linkToRemovedValues(memberName: String?): String = "$memberName.removed"
    }

    var memberName by xdStringProp()
    var timestamp by xdLongProp()
    var author: XdUser? by xdLink0_1(XdUser)
    /** The stored type; a stub has none until it is converted. */
    var type: XdEventType? by xdLink0_1(XdEventType)
    private var inMemoryTypeName by xdStringProp()

    var inMemoryType: InMemoryEventType?
        get() = inMemoryTypeName?.let { InMemoryEventType.valueOf(it) }
        set(value) {
            inMemoryTypeName = value?.name
            type = when (value) {
                InMemoryEventType.ADD -> XdEventType.ADD
                InMemoryEventType.REMOVE -> XdEventType.REMOVE
                InMemoryEventType.MODIFY_PROPERTY -> XdEventType.MODIFY
                InMemoryEventType.MODIFY_LINK -> XdEventType.MODIFY_LINK
                InMemoryEventType.MODIFY_STUB, null -> null
            }
        }

    /** The entity the event is about. */
    var container: XdEntity?
        get() = entity.getLink("container")?.let { XdModel.wrap(it) }
        set(value) {
            entity.setLink("container", value?.entity)
        }

    var oldValue: Comparable<*>?
        get() = entity.getProperty("oldValue")
        set(value) = setOrDelete("oldValue", value)

    var newValue: Comparable<*>?
        get() = entity.getProperty("newValue")
        set(value) = setOrDelete("newValue", value)

    private fun setOrDelete(name: String, value: Comparable<*>?) {
        if (value == null) entity.deleteProperty(name) else entity.setProperty(name, value)
    }

    /** Adds the entities to the named link of the event (see linkToAddedValues, linkToRemovedValues). */
    fun addLinks(entities: Iterable<Entity>, linkName: String) {
        entities.forEach { entity.addLink(linkName, it) }
    }

    fun getAddedValues(): List<XdEntity> = entity.getLinks(linkToAddedValues(memberName)).map { XdModel.wrap(it) }
    fun getRemovedValues(): List<XdEntity> = entity.getLinks(linkToRemovedValues(memberName)).map { XdModel.wrap(it) }
}

/** An event of an issue (or of a comment, attachment or work item of it) that an import made. */
class XdImportedEvent(entity: Entity) : XdAbstractEvent(entity) {
    companion object : XdNaturalEntityType<XdImportedEvent>()

    /** The issue the event belongs to. */
    val issue: XdIssue get() = entity.getLink(DOCUMENT)?.let { XdIssue.wrap(it) } ?: throw IllegalStateException("Event $xdId has no issue")
}

internal const val DOCUMENT = "document"
