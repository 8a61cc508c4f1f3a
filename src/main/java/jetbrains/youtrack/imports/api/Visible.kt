/*
 * Declares who may see an item: listed users, listed groups and a default visibility flag.
 */
package jetbrains.youtrack.imports.api

interface Visible {
    val visibleToUsers: Iterable<User>?
    val visibleToGroups: Iterable<UserGroup>?
    val defaultVisibility: Boolean
}
