/*
 * Handles custom TEXT fields. A number is stored as its string form, so 42 becomes "42", and a
 * missing value becomes a TextFieldValue holding null.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.TextFieldValue

internal open class TextFieldHandler(fieldId: String) : CustomSimpleFieldHandler<String>(fieldId, FieldType.TEXT) {
    override fun transformFromNumber(number: Number, path: String) = TextFieldValue(number.toString())

    override fun createNullValue(): TextFieldValue = TextFieldValue(null)
}
