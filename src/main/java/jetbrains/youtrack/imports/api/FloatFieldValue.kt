/*
 * Holds an optional Double as a simple value tagged with the FLOAT type.
 */
package jetbrains.youtrack.imports.api

open class FloatFieldValue(value: Double?) : SimpleFieldValue<Double>(value, FieldType.FLOAT)
