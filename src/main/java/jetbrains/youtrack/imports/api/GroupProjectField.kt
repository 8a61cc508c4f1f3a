/*
 * Declares a project field whose values are user groups, fixing the type to GROUP; by default it
 * is single-valued and not private.
 */
package jetbrains.youtrack.imports.api

open class GroupProjectField(
        id: String,
        name: String,
        multiValue: Boolean = false,
        isPrivate: Boolean = false
) : ProjectField(id, name, FieldType.GROUP, multiValue, isPrivate) {
    override fun toString(): String {
        return "GroupProjectField(id=$id, name=$name, type=$type, multiValue=$multiValue)"
    }
}
