/*
 * Base class for events that change a custom field value on a target entity. It keeps the project
 * custom field involved and reports every such event as a link modification.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.event.InMemoryEventType
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.api.User

import kotlinx.dnq.XdEntity

abstract class FieldEventHandler(path: String,
                                 timestamp: Long,
                                 author: User?,
                                 xdAuthor: XdUser?,
                                 target: XdEntity,
                                 val field: XdProjectCustomField) : AbstractEventHandler(path, timestamp, author, xdAuthor, target) {

    override val type: InMemoryEventType
        get() = InMemoryEventType.MODIFY_LINK
}
