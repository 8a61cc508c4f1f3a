/*
 * A field value that points to a parent document, typed PARENT.
 */
package jetbrains.youtrack.imports.api

class ParentValue(val target: DocumentInfo): FieldValue {
    override val type = FieldType.PARENT

    override fun toString(): String {
        return "ParentValue(target='$target', type=$type)"
    }
}
