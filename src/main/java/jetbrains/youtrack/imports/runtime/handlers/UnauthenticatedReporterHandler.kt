/*
 * Maps the imported unauthenticatedReporter value onto an issue's boolean flag, reading numbers as
 * booleans and treating a missing value as false.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.api.BooleanFieldValue
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.SimpleFieldValue

open class UnauthenticatedReporterHandler : PredefinedFieldHandler<Boolean>("unauthenticatedReporter", FieldType.BOOLEAN) {

    /**
     * Only positive numbers are true, so 1 gives true while 0 and -2 give false; 0.7 truncates to
     * 0 and gives false.
     */
    override fun transformFromNumber(number: Number, path: String): SimpleFieldValue<Boolean> = BooleanFieldValue(number.toInt() > 0)

    override fun createNullValue(): SimpleFieldValue<Boolean> = BooleanFieldValue(false)

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        if (document is XdIssue) {
            // Only the first value is used, and an empty list means false; non-issue documents are
            // ignored.
            document.unauthenticatedReporter = convertedValues.firstOrNull() ?: false
        }
    }
}
