// Stand-in for the host's time tracking entities: work items spent on issues and the time tracking settings of a project.
package jetbrains.youtrack.timetracking.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdIntProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTimeZone
import org.joda.time.LocalDate

class XdIssueWorkItem(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdIssueWorkItem>()

    var issue: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)
    var author: XdUser? by xdLink0_1(XdUser)
    var creator: XdUser? by xdLink0_1(XdUser)
    /** The day the work was done: midnight UTC. */
    var date by xdLongProp()
    var created by xdLongProp()
    var updated by xdLongProp()
    var description by xdStringProp()
    /** In minutes. */
    var duration by xdIntProp()

    val project: XdProject get() = issue.project
}

/** The work items of the issue. */
val XdIssue._workItems: XdQuery<XdIssueWorkItem> get() = XdIssueWorkItem.query(XdIssueWorkItem::issue eq this)

/** The time tracking settings of a project, made on first use. */
class XdTimeTrackingSettings(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdTimeTrackingSettings>()

    var project: XdProject by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var enabled by xdBooleanProp()
}

val XdProject.timeTrackingSettings: XdTimeTrackingSettings
    get() = XdTimeTrackingSettings.query(XdTimeTrackingSettings::project eq this).firstOrNull()
        ?: XdTimeTrackingSettings.new { project = this@timeTrackingSettings }

@JvmName("timeTrackingSettingsOf")
fun XdProject.getTimeTrackingSettings(): XdTimeTrackingSettings = timeTrackingSettings

/** The midnight (UTC) of the day this moment falls on in the zone. */
fun Long.toMidnightInUTC(zone: DateTimeZone): Long =
    LocalDate(this, zone).toDateTimeAtStartOfDay(DateTimeZone.UTC).millis
