// Stand-in for the host's local cron jobs: execute() runs, in a transaction and when shouldExecute() allows, each time the cron schedule fires, and on a direct call.
package jetbrains.youtrack.scheduling

import jetbrains.youtrack.core.transactional
import mu.KLogger
import mu.KotlinLogging
import java.time.Duration
import java.time.ZonedDateTime
import java.time.temporal.ChronoUnit
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

abstract class LocalCronScheduling {
    protected val logger: KLogger = KotlinLogging.logger(javaClass.name)

    /** Six fields: second, minute, hour, day of month, month, day of week (see [CronExpression]). */
    abstract val cron: String

    open fun shouldExecute(): Boolean = true

    abstract fun execute()

    private var next: ScheduledFuture<*>? = null

    /** Plans the next firing; the host calls it when the context has started. */
    @Synchronized
    fun schedule() {
        next?.cancel(false)
        val now = ZonedDateTime.now()
        val delay = Duration.between(now, CronExpression(cron).next(now)).toMillis()
        next = scheduler.schedule(::fire, delay, TimeUnit.MILLISECONDS)
    }

    /** Plans again from the cron as it reads now. */
    fun reschedule() = schedule()

    @Synchronized
    fun unschedule() {
        next?.cancel(false)
        next = null
    }

    private fun fire() {
        try {
            transactional { if (shouldExecute()) execute() }
        } catch (e: Throwable) {
            logger.error(e) { "${javaClass.simpleName} failed" }
        }
        synchronized(this) { if (next != null) schedule() }
    }

    private companion object {
        val scheduler = Executors.newScheduledThreadPool(2) { r -> Thread(r, "local-cron").apply { isDaemon = true } }
    }
}

/**
 * A cron expression of six fields: second (0-59), minute (0-59), hour (0-23), day of month
 * (1-31), month (1-12), day of week (1-7, Sunday is 1). A field is `*`, `?`, a number, a range
 * `a-b`, a step `x/n` (x being `*`, a number or a range), or a comma list of these.
 */
class CronExpression(private val expression: String) {
    private val fields: List<Set<Int>> = expression.trim().split(Regex("\\s+")).let { parts ->
        require(parts.size == 6) { "A cron expression needs six fields: '$expression'" }
        parts.zip(RANGES).map { (part, range) -> parseField(part, range) }
    }

    private fun parseField(field: String, range: IntRange): Set<Int> = field.split(',').flatMapTo(sortedSetOf()) { item ->
        val base = item.substringBefore('/')
        val step = item.substringAfter('/', "1").toInt()
        val from: Int
        val to: Int
        when {
            base == "*" || base == "?" -> { from = range.first; to = range.last }
            '-' in base -> { from = base.substringBefore('-').toInt(); to = base.substringAfter('-').toInt() }
            else -> { from = base.toInt(); to = if ('/' in item) range.last else from }
        }
        require(from in range && to in range && step > 0) { "Bad field '$item' in cron '$expression'" }
        (from..to step step).toList()
    }

    /** The first time after the given one at which the expression fires. */
    fun next(after: ZonedDateTime): ZonedDateTime {
        var t = after.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1)
        val limit = after.plusYears(5)
        val (seconds, minutes, hours, days, months, weekDays) = fields
        while (t.isBefore(limit)) {
            t = when {
                t.monthValue !in months -> t.plusMonths(1).withDayOfMonth(1).truncatedTo(ChronoUnit.DAYS)
                t.dayOfMonth !in days || t.dayOfWeek.value % 7 + 1 !in weekDays -> t.plusDays(1).truncatedTo(ChronoUnit.DAYS)
                t.hour !in hours -> t.plusHours(1).truncatedTo(ChronoUnit.HOURS)
                t.minute !in minutes -> t.plusMinutes(1).truncatedTo(ChronoUnit.MINUTES)
                t.second !in seconds -> t.plusSeconds(1)
                else -> return t
            }
        }
        throw IllegalArgumentException("The cron '$expression' never fires")
    }

    private operator fun <E> List<E>.component6(): E = this[5]

    private companion object {
        val RANGES = listOf(0..59, 0..59, 0..23, 1..31, 1..12, 1..7)
    }
}
