/*
 * Declares a source that can produce its users and groups.
 */
package jetbrains.youtrack.imports.runtime

interface UsersAndGroupsExtractable {
    fun extractUsersAndGroups(): DataUsersAndGroups
}
