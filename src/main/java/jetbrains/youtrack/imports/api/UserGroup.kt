package jetbrains.youtrack.imports.api

/**
 * A group of the source, as a field value and as a project's team or admin group.
 */
open class UserGroup(override val id: String, val name: String) : FieldValue, Identifiable {
    /**
     * Always GROUP, so such a value fits only group fields.
     */
    override val type = FieldType.GROUP

    override fun toString(): String {
        return "UserGroup(id=$id, name=$name, type=$type)"
    }
}
