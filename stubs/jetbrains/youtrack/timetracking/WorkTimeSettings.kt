// Stand-in for the host's work time settings: how many minutes a period of work days and weeks holds.
package jetbrains.youtrack.timetracking

import org.joda.time.ReadablePeriod
import org.joda.time.Period

class WorkTimeSettings(val minutesADay: Int = 8 * 60, val daysAWeek: Int = 5) {
    /** The minutes of the period, a day counted as a work day and a week as a work week. */
    fun getMinutes(period: ReadablePeriod): Int {
        val p = Period(period)
        return ((p.years * 52 + p.months * 4 + p.weeks) * daysAWeek + p.days) * minutesADay + p.hours * 60 + p.minutes
    }
}

val workTimeSettings = WorkTimeSettings()
