/*
 * Holds a nullable Joda-Time period tagged with the PERIOD field type.
 */
package jetbrains.youtrack.imports.api

import org.joda.time.Period

open class PeriodFieldValue(value: Period?): SimpleFieldValue<Period>(value, FieldType.PERIOD)
