/*
 * Handles period-typed custom fields during import. Script numbers become Joda periods, the null
 * placeholder wraps a null period, and a change between two handler states becomes one
 * single-field history event. The event takes this handler's first converted period as the old
 * value and the added-values handler's first period as the new value. Both are converted to
 * minutes through the work time settings inside a transaction.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.PeriodFieldValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.timetracking.workTimeSettings
import org.joda.time.Period

open class PeriodFieldHandler(fieldName: String) : CustomSimpleFieldHandler<Period>(fieldName, FieldType.PERIOD) {

    override fun transformFromNumber(number: Number, path: String): PeriodFieldValue {
        // The number is truncated to a long and used as the millisecond duration taken by
        // Period(long); 1.9 becomes 1 ms.
        return PeriodFieldValue(Period(number.toLong()))
    }

    override fun createNullValue(): PeriodFieldValue {
        return PeriodFieldValue(null)
    }

    override fun asEventHandlers(
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): Iterable<EventHandler> {
        // The cast throws ClassCastException when the added-values handler is not a
        // PeriodFieldHandler. An empty converted list on either side gives a null old or new
        // value.
        val that = addedValuesHandler as PeriodFieldHandler
        return listOf(transactional {
            SingleFieldEventHandler(
                timestamp, author,
                document = document,
                fieldName = fieldName,
                oldValue = convertedValues.firstOrNull()?.let { workTimeSettings.getMinutes(it) },
                newValue = that.convertedValues.firstOrNull()?.let { workTimeSettings.getMinutes(it) }
            )
        })
    }
}
