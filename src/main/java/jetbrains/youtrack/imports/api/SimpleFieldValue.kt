/*
 * Sealed base for simple field values: a nullable value plus its FieldType, printed under the
 * subclass name.
 */
package jetbrains.youtrack.imports.api

sealed class SimpleFieldValue<T>(val value: T?, override val type: FieldType) : FieldValue {
    override fun toString(): String {
        return "${javaClass.simpleName}(value=$value, type=$type)"
    }
}
