/*
 * Maps the imported resolved timestamp onto an issue's resolved date. Numbers are converted to
 * longs, and a missing value becomes an empty date-time value.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.DateTimeFieldValue
import jetbrains.youtrack.imports.api.FieldType

internal class ResolvedHandler : PredefinedFieldHandler<Long>("resolved", FieldType.DATE_AND_TIME) {
    override fun transformFromNumber(number: Number, path: String): DateTimeFieldValue {
        // Fractional numbers are truncated, so 1500.9 becomes 1500.
        return DateTimeFieldValue(number.toLong())
    }

    override fun createNullValue(): DateTimeFieldValue {
        return DateTimeFieldValue(null)
    }

    /**
     * The document must be an issue. An empty convertedValues list sets resolved to null.
     */
    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        (document as XdIssue).resolved = convertedValues.firstOrNull()
    }
}
