/*
 * Records one change to a field: which author made it, when, and which values were removed and
 * added. Extraction and user and group collection are passed on to both value sets, removed before
 * added.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.User

data class FieldChangeData<V : FieldValue>(
    val id: String,
    val path: String,
    val author: User?,
    val timestamp: Long,
    val removedValuesData: FieldData<V>,
    val addedValuesData: FieldData<V>
) : UsersAndGroupsExtractable {

    fun extractValuesTo(xdProject: XdProject) {
        removedValuesData.extractValuesTo(xdProject)
        addedValuesData.extractValuesTo(xdProject)
    }

    /**
     * The author, who may be null, is combined with the users and groups referenced by the removed
     * and added values.
     */
    override fun extractUsersAndGroups(): DataUsersAndGroups = DataUsersAndGroups(user = author)
            .plus(removedValuesData.extractUsersAndGroups())
            .plus(addedValuesData.extractUsersAndGroups())
}
