/*
 * Base for custom fields that hold one scalar type. Script values are turned into typed field
 * values, and processValues then keeps their non-null payloads for writing to documents later. An
 * object reads its text from its value property. A number goes to the subclass. Anything else is
 * parsed from its string form by the field type.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.SimpleFieldValue
import jetbrains.youtrack.scripts.persistent.string
import org.mozilla.javascript.IdScriptableObject
import org.mozilla.javascript.NativeObject

internal abstract class SimpleFieldHandler<T : Any>(fieldName: String, val type: FieldType) :
        CustomFieldHandler<SimpleFieldValue<T>, T>(fieldName) {
    protected var _convertedValues: Iterable<T>? = null

    /**
     * Reading this before processValues has stored a list throws, rather than yielding an empty
     * sequence.
     */
    override val convertedValues: Iterable<T>
        get() = _convertedValues
                ?: throw RuntimeException("Values in \"$fieldName\": {type: $type} were requested before processing")

    override fun processValues(values: Iterable<SimpleFieldValue<T>>, project: XdProject) {
        super.processValues(values, project)
        // Null payloads are dropped, so values holding [null, 5] convert to [5].
        _convertedValues = values.mapNotNull { it.value }
    }

    override fun transformFromJsObject(no: IdScriptableObject, path: String): SimpleFieldValue<T> {
        throw UnsupportedOperationException("Transform from js object in \"$fieldName\": {type: $type} " +
                "should not have been called")
    }

    override fun transformFromJs(no: Any, path: String): SimpleFieldValue<T> = when (no) {
        is NativeObject -> transformFromNativeObject(no, path)
        is Number -> transformFromNumber(no, path)
        else -> type.fieldValueFromString(no.toString(), path) as SimpleFieldValue<T>
    }

    private fun transformFromNativeObject(no: NativeObject, path: String): SimpleFieldValue<T> {
        val valueString = no.string("$path.value")
        // A missing or null value property yields the subclass's null value without parsing.
        return valueString?.let { type.fieldValueFromString(valueString, "$path.value") as SimpleFieldValue<T> } ?: createNullValue()
    }

    abstract fun transformFromNumber(number: Number, path: String): SimpleFieldValue<T>

    abstract fun createNullValue(): SimpleFieldValue<T>
}
