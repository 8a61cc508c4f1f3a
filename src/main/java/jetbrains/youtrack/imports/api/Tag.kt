/*
 * Describes a tag as an identifiable field value with an optional owner and three optional
 * audiences: who can see it, who can edit it and who can use it. Each audience is split into users
 * and groups. Visibility is exposed through the Visible interface, and defaultVisibility is false
 * unless it is given.
 */
package jetbrains.youtrack.imports.api

open class Tag(
    override val id: String,
    val name: String,
    val owner: User?,
    override val visibleToUsers: Iterable<User>? = null,
    override val visibleToGroups: Iterable<UserGroup>? = null,
    override val defaultVisibility: Boolean = false,
    val editableByUsers: Iterable<User>? = null,
    val editableByGroups: Iterable<UserGroup>? = null,
    val usableByUsers: Iterable<User>? = null,
    val usableByGroups: Iterable<UserGroup>? = null
) : FieldValue, Visible, Identifiable {
    override val type = FieldType.TAG

    override fun toString(): String {
        return "Tag(id='$id', name='$name', owner=$owner, visibleToUsers=$visibleToUsers, visibleToGroups=$visibleToGroups, editableByUsers=$editableByUsers, editableByGroups=$editableByGroups, usableByUsers=$usableByUsers, usableByGroups=$usableByGroups type=$type)"
    }
}
