/*
 * Base handler for custom fields that hold one plain value type, turning imported script values
 * into typed SimpleFieldValue objects and keeping the non-null results. transformFromJs sends
 * script objects, numbers and other input to different conversions, and processValues must run
 * before convertedValues is read.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.SimpleFieldValue
import jetbrains.youtrack.scripts.persistent.string
import org.graalvm.polyglot.Value

abstract class SimpleFieldHandler<T>(fieldId: String, val type: FieldType) : CustomFieldHandler<SimpleFieldValue<T>, T>(fieldId) {
    protected var _convertedValues: Iterable<T>? = null
    /**
     * Throws until processValues has stored a list.
     */
    override val convertedValues: Iterable<T>
        get() = _convertedValues
            ?: throw RuntimeException("Values in \"$fieldId\": {type: $type} were requested before processing")

    override fun processValues(values: Iterable<SimpleFieldValue<T>>, project: XdProject) {
        super.processValues(values, project)
        // Values whose inner value is null are dropped, so the list can be shorter than the input.
        _convertedValues = values.mapNotNull { it.value }
    }

    override fun transformFromJsObject(no: Value, path: String): SimpleFieldValue<T> {
        throw UnsupportedOperationException("Transform from js object in \"$fieldId\": {type: $type} should not have been called")
    }

    /**
     * Numbers go to the subclass hook; any other non-object input is converted from its toString
     * text.
     */
    override fun transformFromJs(no: Any, path: String): SimpleFieldValue<T> {
        return when (no) {
            is Value -> transformFromNativeObject(no, path)
            is Number -> transformFromNumber(no, path)
            else -> type.fieldValueFromString(no.toString(), path) as SimpleFieldValue<T>
        }
    }

    private fun transformFromNativeObject(no: Value, path: String): SimpleFieldValue<T> {
        val value = no.string("$path.value")
        // An object without a value member yields the subclass's null value instead of failing.
        return if (value != null) {
            type.fieldValueFromString(value, "$path.value") as SimpleFieldValue<T>
        } else createNullValue()
    }

    abstract fun transformFromNumber(number: Number, path: String): SimpleFieldValue<T>
    abstract fun createNullValue(): SimpleFieldValue<T>
}
