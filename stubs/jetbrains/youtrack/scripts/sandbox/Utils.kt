// Stand-in for the host's script sandbox utilities: timestamp parsing and formatting.
package jetbrains.youtrack.scripts.sandbox

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoField
import java.time.temporal.TemporalAccessor

object Utils {
    /** Renders the instant in the given zone with a java.time pattern. */
    @JvmStatic
    fun formatTimestamp(timestamp: Long, format: String, timeZoneId: String?): String =
        DateTimeFormatter.ofPattern(format).withZone(zone(timeZoneId)).format(Instant.ofEpochMilli(timestamp))

    /** Milliseconds of the instant given by the text, read with the first format that fits it. */
    @JvmStatic
    fun toUnixTimestamp(text: String, formats: Array<String>, timeZoneId: String?): Long =
        parse(text, formats, zone(timeZoneId)).toEpochMilli()

    /** A date value: midnight UTC of the calendar day that the text names in the given zone. */
    @JvmStatic
    fun toDateTimestamp(text: String, formats: Array<String>, timeZoneId: String?): Long =
        parse(text, formats, zone(timeZoneId)).atZone(zone(timeZoneId)).toLocalDate()
            .atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    private fun zone(timeZoneId: String?): ZoneId = timeZoneId?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()

    private fun parse(text: String, formats: Array<String>, zone: ZoneId): Instant {
        for (format in formats) {
            val parsed = try {
                DateTimeFormatter.ofPattern(format).parse(text.trim())
            } catch (e: Exception) {
                continue
            }
            return toInstant(parsed, zone)
        }
        throw IllegalArgumentException("'$text' matches none of the timestamp formats ${formats.joinToString()}")
    }

    private fun toInstant(parsed: TemporalAccessor, zone: ZoneId): Instant = when {
        parsed.isSupported(ChronoField.OFFSET_SECONDS) && parsed.isSupported(ChronoField.HOUR_OF_DAY) ->
            OffsetDateTime.from(parsed).toInstant()
        parsed.isSupported(ChronoField.HOUR_OF_DAY) -> LocalDateTime.from(parsed).atZone(zone).toInstant()
        else -> LocalDate.from(parsed).atStartOfDay(zone).toInstant()
    }
}
