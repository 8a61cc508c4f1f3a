package jetbrains.youtrack.imports.api

/**
 * Project field which has defined limited list of values
 * @param id Id used to identify entity
 * @param name given name
 * @param type field's type
 * @param multiValue if field might contain multiple values
 * @param isPrivate if field is private
 * @param values List of possible field values
 */
open class EnumerableProjectField<out V : FieldValue>(
        id: String,
        name: String,
        type: FieldType,
        multiValue: Boolean = false,
        isPrivate: Boolean = false,
        val values: Iterable<V>?
) : ProjectField(id, name, type, multiValue, isPrivate) {

    /**
     * Rejects simple field types at construction, because those hold free values rather than a
     * limited list.
     */
    init {
        if (type.simple) {
            throw IllegalArgumentException("Simple custom field can not be represented with EnumerableProjectField")
        }
    }

    /**
     * Output starts with ProjectField rather than the class name, so logs cannot tell this
     * subclass apart by prefix.
     */
    override fun toString(): String {
        return "ProjectField(id=$id, name=$name, type=$type, multiValue=$multiValue, values=$values)"
    }

}
