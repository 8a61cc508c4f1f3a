/*
 * Keeps an optional import time window in the shared import context and checks sub-items and
 * history items against it. update stores a window under a fixed key and remove clears it, so
 * fallsOut applies the window only between those calls. With no window stored, fallsOut returns
 * false; otherwise a timestamp outside the window returns true and logs a trace message.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.HistoryItem
import jetbrains.youtrack.imports.api.SubItem

class TimeInterval(val from: Long = 0, val to: Long = Long.MAX_VALUE) {

    /**
     * Both ends are exclusive: with from=100 and to=200, dates 101 and 199 pass, but 100 and 200
     * do not.
     */
    fun includes(date: Long) = (from + 1L) <= date && date < to

    override fun toString(): String {
        return "TimeInterval(from=$from, to=$to)"
    }

    companion object {

        private const val CTX_KEY = "timeInterval"

        fun update(newFrom: Long, newTo: Long) {
            importContext.setObject(CTX_KEY, TimeInterval(newFrom, newTo))
        }

        fun remove() {
            importContext.setObject(CTX_KEY, null)
        }

        fun fallsOut(subItem: SubItem): Boolean = subItem.run {
            fallsOut(updated) { timeIntervalString ->
                "Skipping $subItem (updated: $updated) as not falling into time interval: $timeIntervalString"
            }
        }

        fun fallsOut(issue: DocumentInfo, historyItem: HistoryItem): Boolean = historyItem.run {
            fallsOut(timestamp) { timeIntervalString ->
                "Skipping HistoryItem (issue: ${issue.id}, id: $id, timestamp: $timestamp) " +
                        "as not falling into time interval: $timeIntervalString"
            }
        }

        private fun fallsOut(timestamp: Long, logString: (String) -> String): Boolean =
                (importContext.getObject(CTX_KEY) as? TimeInterval)
                        ?.let { timeInterval ->
                            (!timeInterval.includes(timestamp)).also { if (it) importLogger.trace { logString(timeInterval.toString()) } }
                        } ?: false
    }
}
