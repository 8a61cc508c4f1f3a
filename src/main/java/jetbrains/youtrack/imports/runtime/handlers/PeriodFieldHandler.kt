/*
 * Handles period-typed custom fields during import: numbers become Joda periods, and two handlers'
 * values become a single-field event. asEventHandlers first looks up the project's custom field in
 * one transactional block. It then builds the event in a second block, converting each handler's
 * first converted value to minutes through the work time settings.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.PeriodFieldValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.SingleFieldEventHandler
import jetbrains.youtrack.timetracking.workTimeSettings

import org.joda.time.Period

open class PeriodFieldHandler(fieldId: String) : CustomSimpleFieldHandler<Period>(fieldId, FieldType.PERIOD) {
    /**
     * Period(long) reads the number as milliseconds, and toLong truncates any fraction.
     */
    override fun transformFromNumber(number: Number, path: String) =
            PeriodFieldValue(Period(number.toLong()))

    override fun createNullValue() = PeriodFieldValue(null)

    override fun asEventHandlers(path: String,
                                 document: XdProjectDocument,
                                 author: User?,
                                 timestamp: Long,
                                 addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        // The other handler must also be a PeriodFieldHandler, or this cast throws
        // ClassCastException.
        val that = addedValuesHandler as PeriodFieldHandler

        val projectBundle: XdProjectCustomField = transactional {
            findField(document.project)
        }

        return listOf(
                transactional {
                    // Only the first converted value of each handler is used; an empty list passes
                    // null minutes for that side.
                    SingleFieldEventHandler(
                            path, timestamp, author, null, document, projectBundle,
                            convertedValues.firstOrNull()?.let { workTimeSettings.getMinutes(it) },
                            that.convertedValues.firstOrNull()?.let { workTimeSettings.getMinutes(it) }
                    )
                }
        )
    }
}
