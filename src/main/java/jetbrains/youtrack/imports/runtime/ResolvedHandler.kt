/*
 * Converts imported values for the issue's resolved timestamp: numbers become date-time values as
 * longs, and only the first non-null converted value is written onto the issue.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.FieldType

internal class ResolvedHandler : PredefinedFieldHandler<Long>("resolved", FieldType.DATE_AND_TIME) {

    override fun transformFromNumber(number: Number, path: String): DateTimeFieldValue =
            DateTimeFieldValue(number.toLong())

    override fun createNullValue(): DateTimeFieldValue = DateTimeFieldValue(null)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument) {
        val values = convertedValues
        val issue = document as XdIssue
        // With no remaining values this writes null, which clears the resolved timestamp.
        issue.resolved = values.firstOrNull()
    }
}
