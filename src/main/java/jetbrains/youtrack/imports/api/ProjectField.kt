/*
 * Narrows ProjectFieldInfo to a field whose type is always set, and rejects multi-value flags on
 * types that cannot hold several values.
 */
package jetbrains.youtrack.imports.api

open class ProjectField(id: String, name: String, type: FieldType, multiValue: Boolean = false, isPrivate: Boolean = false) : ProjectFieldInfo(id, name, type, multiValue, isPrivate) {
    init {
        // Throws IllegalArgumentException when multiValue is true but canBeMulti is false.
        require(type.canBeMulti || !multiValue) { "Type ${type.typeName} does not support multiple values" }
    }

    override val type: FieldType
        get() = super.type!!

    override fun toString(): String {
        return "ProjectField(id=$id, name=$name, type=$type, multiValue=$multiValue)"
    }

}
