/*
 * Handles string custom fields: numbers from scripts are stored as their toString text, and an
 * absent value becomes a string value holding null.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.StringFieldValue

internal open class StringFieldHandler(fieldId: String) : CustomSimpleFieldHandler<String>(fieldId, FieldType.STRING) {
    override fun transformFromNumber(number: Number, path: String): StringFieldValue = StringFieldValue(number.toString())

    override fun createNullValue(): StringFieldValue = StringFieldValue(null)
}
