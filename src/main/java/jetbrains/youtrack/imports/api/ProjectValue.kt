/*
 * Field value that points to a project by id, with optional name, key, fields and team groups, and
 * a type always set to PROJECT.
 */
package jetbrains.youtrack.imports.api

open class ProjectValue(override val id: String,
                        val name: String?,
                        val key: String?,
                        val fields: Iterable<ProjectFieldInfo>?,
                        val teamGroups: Iterable<UserGroup>?) : FieldValue, Identifiable {
    override val type: FieldType = FieldType.PROJECT

    override fun toString(): String {
        // Labelled ProjectFieldValue, and fields and team groups are omitted.
        return "ProjectFieldValue(id='$id', name='$name', key=$key, type=$type)"
    }
}
