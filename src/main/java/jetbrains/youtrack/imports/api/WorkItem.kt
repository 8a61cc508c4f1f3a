/*
 * Describes a logged work item as a SubItem with text, a start time and an integer duration, typed
 * WORK_ITEM.
 */
package jetbrains.youtrack.imports.api

/**
 * updated and started default to created, and updatedBy defaults to author. duration has no
 * default and follows those defaulted parameters, so it must be passed by name when they are left
 * out.
 */
open class WorkItem(
    id: String,
    val text: String,
    author: User,
    created: Long,
    updated: Long = created,
    updatedBy: User = author,
    val started: Long = created,
    val duration: Int
) : SubItem(id, author, created, updatedBy, updated) {
    override val type = FieldType.WORK_ITEM

    override fun toString(): String {
        return "WorkItem(id=$id, text=$text, author=$author, created=$created, updatedBy=$updatedBy, updated=$updated, started=$started, duration=$duration, type=$type)"
    }
}
