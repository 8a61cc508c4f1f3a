/*
 * Describes one file attached to an imported item: its name, MIME type, optional charset, optional
 * content URL, and who may see it. The author and timestamps pass to SubItem, and updatedBy and
 * updated default to the author and the creation time.
 */
package jetbrains.youtrack.imports.api

open class Attachment(
        id: String, val fileName: String,
        author: User,
        created: Long, updatedBy: User = author, updated: Long = created,
        val mimeType: String, val charset: String? = null, val contentUrl: String? = null,
        override val visibleToUsers: Iterable<User>? = null,
        override val visibleToGroups: Iterable<UserGroup>? = null,
        override val defaultVisibility: Boolean = false
) : SubItem(id, author, created, updatedBy, updated), Visible {
    override val type: FieldType = FieldType.ATTACHMENT

    override fun toString(): String {
        // The text lists every property except defaultVisibility.
        return "Attachment(id=$id, fileName=$fileName, author=$author, created=$created, updatedBy=$updatedBy, updated=$updated, mimeType=$mimeType, charset=$charset, contentUrl=$contentUrl, visibleToUsers=$visibleToUsers, visibleToGroups=$visibleToGroups, type=$type)"
    }


}
