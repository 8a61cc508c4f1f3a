/*
 * Describes a project field by id and name, with a type that may be unknown; a null type prints as
 * ? and ProjectField requires one.
 */
package jetbrains.youtrack.imports.api

open class ProjectFieldInfo(override val id: String,
                            val name: String,
                            open val type: FieldType? = null,
                            val multiValue: Boolean = false,
                            val isPrivate: Boolean = false) : Identifiable {

    override fun toString(): String {
        return "ProjectFieldInfo(id=$id, name=$name, type=${type ?: "?"}, multiValue=$multiValue)"
    }
}
