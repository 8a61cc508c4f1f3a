// Stand-in for the host's scripting utilities: timestamp parsing by a list of patterns.
package jetbrains.youtrack.scripts.sandbox

import java.text.ParseException
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.TimeZone

object Utils {
    /**
     * The first pattern that reads the whole text wins; the zone applies where the text has none.
     */
    @JvmStatic
    fun toUnixTimestamp(timestamp: String, formats: Array<String>, timeZoneId: String?): Long {
        for (format in formats) {
            val parser = SimpleDateFormat(format).apply {
                isLenient = false
                timeZoneId?.let { timeZone = TimeZone.getTimeZone(it) }
            }
            val position = ParsePosition(0)
            val date = parser.parse(timestamp, position)
            if (date != null && position.index == timestamp.length) return date.time
        }
        throw ParseException("Unparseable date: \"$timestamp\"", 0)
    }

    /**
     * A date keeps its calendar day: the result is midnight UTC of the day read in the given zone.
     */
    @JvmStatic
    fun toDateTimestamp(timestamp: String, formats: Array<String>, timeZoneId: String?): Long {
        val zone = TimeZone.getTimeZone(timeZoneId ?: "UTC")
        val millis = toUnixTimestamp(timestamp, formats, timeZoneId)
        val day = Math.floorDiv(millis + zone.getOffset(millis), 24L * 60 * 60 * 1000)
        return day * 24L * 60 * 60 * 1000
    }
}
