/*
 * Describes one comment on an imported item: its text, its visibility, and optional references and
 * attachments. The author and timestamps go to SubItem, and updatedBy and updated default to the
 * author and the creation time.
 */
package jetbrains.youtrack.imports.api

open class Comment(id: String, val text: String,
                    author: User,
                    created: Long, updatedBy: User = author, updated: Long = created,
                    override val visibleToUsers: Iterable<User>? = null,
                    override val visibleToGroups: Iterable<UserGroup>? = null,
                    override val defaultVisibility: Boolean = false,
                    val references: List<Reference>? = null,
                    val attachments: List<Attachment>? = null
) : SubItem(id, author, created, updatedBy, updated), Visible {

    override val type: FieldType = FieldType.COMMENT

    override fun toString(): String {
        // The text lists every property except defaultVisibility.
        return "Comment(id=$id, text=$text, author=$author, created=$created, updatedBy=$updatedBy, updated=$updated, visibleToUsers=$visibleToUsers, visibleToGroups=$visibleToGroups, type=$type, references=$references, attachments=$attachments)"
    }


}
