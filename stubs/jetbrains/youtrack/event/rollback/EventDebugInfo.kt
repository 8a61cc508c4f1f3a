// Stand-in for the host's description of an event in logs.
package jetbrains.youtrack.event.rollback

import jetbrains.youtrack.event.persistent.XdAbstractEvent

/** "<type> <member> of <entity> by <author> at <time>". */
fun getEventDebugInfo(event: XdAbstractEvent): String = with(event) {
    "${inMemoryType ?: type?.name} ${memberName} of ${container} by ${author?.login} at $timestamp [event $xdId]"
}

@get:JvmName("eventDebugInfoOf")
val XdAbstractEvent.eventDebugInfo: String get() = getEventDebugInfo(this)

@JvmName("debugInfoOf")
fun XdAbstractEvent.getEventDebugInfo(): String = getEventDebugInfo(this)
