/*
 * Records per-issue import state for a single import cycle, identified by the pair of cycle and
 * external id. Deleting either the linked issue or the owning cycle cascades to the snapshot.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdIssue
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.creator.findOrNew
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp

class XdIssueImportSnapshot(entity: Entity) : XdAbstractImportFieldSnapshot(entity) {

    var container: XdIssue by xdLink1(XdIssue, onTargetDelete = OnDeletePolicy.CASCADE)

    /**
     * Key to identify the issue in context of particular import cycle
     */
    var externalId: String by xdRequiredStringProp()

    /**
     * This link is paired with the cycle's issueSnapshots link.
     */
    var cycle: XdImportCycle by xdLink1(XdImportCycle::issueSnapshots, onTargetDelete = OnDeletePolicy.CASCADE)

    companion object : XdNaturalEntityType<XdIssueImportSnapshot>("IssueImportSnapshot", TransientStoreContainer) {

        fun findByExternalIdOrNew(cycle: XdImportCycle, externalId: String): XdIssueImportSnapshot {
            // Reuses a snapshot with this cycle and external id, or creates one. The required
            // container link is not set here, so the caller must assign it.
            return findOrNew {
                this.cycle = cycle
                this.externalId = externalId
            }
        }
    }
}
