package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.event.persistent.XdImportedEvent
import jetbrains.youtrack.imports.persistence.XdImportCycle
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdStringProp
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.query.XdMutableQuery

/**
 * Extension properties are stored on the XdImportedEvent entity itself; being private, they are
 * reachable only from this file.
 */
private var XdImportedEvent.temporary: String? by xdStringProp()

/* Marks issue link events for deletion */
private var XdImportedEvent.removed: Boolean by xdBooleanProp()

/* Cycle links */

var XdImportedEvent.cycle: XdImportCycle? by xdLink0_1(XdImportCycle::issueLinksEvents,
        onDelete = OnDeletePolicy.CLEAR, onTargetDelete = OnDeletePolicy.CASCADE)

/**
 * Inverse side of cycle: deleting the cycle cascades to its events, while deleting an event only
 * clears it from this set.
 */
val XdImportCycle.issueLinksEvents: XdMutableQuery<XdImportedEvent>
        by xdLink0_N(XdImportedEvent::cycle,
                onDelete = OnDeletePolicy.CASCADE, onTargetDelete = OnDeletePolicy.CLEAR)
