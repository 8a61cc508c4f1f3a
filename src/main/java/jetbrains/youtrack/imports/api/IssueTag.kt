/*
 * Describes a tag as a field value of type TAG. It has an optional owner and optional user and
 * group lists that say who may see or edit it. A null list means none was given.
 */
package jetbrains.youtrack.imports.api

open class IssueTag(override val id: String,
               val name: String,
               val owner: User?,
               override val visibleToUsers: Iterable<User>? = null,
               override val visibleToGroups: Iterable<UserGroup>? = null,
               val editableByUsers: Iterable<User>? = null,
               val editableByGroups: Iterable<UserGroup>? = null) : FieldValue, Visible, Identifiable {

  override val type: FieldType
    get() = FieldType.TAG
  /**
   * Every tag reports false as its default visibility, whatever lists are passed in.
   */
  override val defaultVisibility: Boolean = false

  override fun toString(): String {
    return "IssueTag(id='$id', name='$name', owner=$owner, visibleToUsers=$visibleToUsers, visibleToGroups=$visibleToGroups, editableByUsers=$editableByUsers, editableByGroups=$editableByGroups, type=$type)"
  }
}
