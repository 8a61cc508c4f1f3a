package jetbrains.youtrack.imports.runtime.references

import com.jetbrains.teamsys.dnq.association.AssociationSemantics
import jetbrains.charisma.persistent.linkAssociationsCache
import jetbrains.charisma.persistent.link.DirectedLinkPrototype
import jetbrains.charisma.persistent.link.LinkDirection
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.imports.persistence.XdIssueImportSnapshot
import jetbrains.youtrack.imports.persistence.XdIssueLinkImportStub
import jetbrains.youtrack.imports.runtime.DocType
import jetbrains.youtrack.imports.runtime.importDocumentFieldsLogger
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.currentConfiguration
import jetbrains.youtrack.scripts.persistent.findByExternalId
import jetbrains.youtrack.scripts.persistent.findByExternalVisibleId
import jetbrains.youtrack.scripts.persistent.getExternalId
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToOneRequiredLink
import kotlinx.dnq.link.XdOneToManyLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType

/**
 * @implNote Issue snapshots are split into chunks of 50 elements, and every chunk is processed in its own transaction.
 */
object IssueLinkReferencesProcessor : AbstractFieldSnapshotReferencesProcessor() {

    override val processName: String = "Issue links"

    override fun isDisabled(cycle: XdImportCycle): Boolean = transactional { cycle.disableLinksProcessing }

    override fun doProcessReferences(cycle: XdImportCycle) {
        val overrideLinks = transactional { cycle.overrideLinks }
        // The set is built only when links are not overridden. A null value tells
        // removeOldIssueLinks to remove every existing link of the issue. A non-null set limits
        // removal to linked issues whose external id belongs to this cycle.
        val cycleIssuesIds = if (!overrideLinks) transactional { cycle.getExternalsIds(DocType.ISSUE) } else null
        // Each chunk of 50 snapshots is handled in its own transaction by every pass. A failure
        // therefore keeps the chunks already committed and stops the remaining ones.
        val chunkedSnapshots = transactional { cycle.issueSnapshots.asSequence().chunked(50).toList() }

        if (chunkedSnapshots.isEmpty()) {
            importDocumentFieldsLogger.debug { "${debugInfo}: no issues to process" }
            return
        }

        // Old links are removed for every snapshot before any new link is added. If the passes
        // were interleaved, links imported for earlier issues could be removed again while later
        // issues are processed.
        removeOldLinks(chunkedSnapshots, cycleIssuesIds)
        addNewLinks(chunkedSnapshots)
        // Snapshots are deleted only after both link passes have finished, because both passes
        // read them.
        delete(chunkedSnapshots)
    }

    private fun removeOldLinks(chunkedSnapshots: List<List<XdIssueImportSnapshot>>, cycleIssuesIds: Set<String>?) {
        var processedSnapshots = 0
        try {
            chunkedSnapshots.forEach { chunk ->
                transactional {
                    chunk.forEach { issueSnapshot ->
                        removeOldIssueLinks(issueSnapshot, cycleIssuesIds)
                    }
                }
                // The counter grows only after the chunk's transaction has returned. The finally
                // log therefore reports issues from completed chunks even when a later chunk
                // throws.
                processedSnapshots += chunk.size
            }
        } finally {
            importDocumentFieldsLogger.debug { "${debugInfo}: removed links in $processedSnapshots issues" }
        }
    }

    private fun addNewLinks(chunkedSnapshots: List<List<XdIssueImportSnapshot>>) {
        var processedSnapshots = 0
        try {
            chunkedSnapshots.forEach { chunk ->
                transactional {
                    chunk.forEach { issueSnapshot ->
                        addNewIssueLinks(issueSnapshot)
                    }
                }
                processedSnapshots += chunk.size
            }
        } finally {
            importDocumentFieldsLogger.debug { "${debugInfo}: added links in $processedSnapshots issues" }
        }
    }

    private fun delete(chunkedSnapshots: List<List<XdIssueImportSnapshot>>) {
        chunkedSnapshots.forEach { chunk ->
            transactional {
                chunk.forEach { issueSnapshot -> issueSnapshot.delete() }
            }
        }
    }

    fun addNewIssueLinks(issueSnapshot: XdIssueImportSnapshot) {
        issueSnapshot.linkStubs.asSequence().forEach { stub: XdIssueLinkImportStub ->
            convertToIssueLink(stub)
        }
    }

    fun removeOldIssueLinks(issueSnapshot: XdIssueImportSnapshot, cycleIssuesIds: Set<String>? = null) {
        val associations = linkAssociationsCache.getAssociations(LinkDirection.BOTH)
        val sourceIssue = issueSnapshot.container
        associations.forEach { linkAssociation ->
            val prototype = linkAssociation.value.prototype
            val outward = linkAssociation.value.outward
            val linkedIssuesToUnlink = if (cycleIssuesIds == null) getAllLinkedIssues(sourceIssue, linkAssociation)
            else getLinkedIssuesFromCycle(sourceIssue, linkAssociation, cycleIssuesIds)
            linkedIssuesToUnlink.forEach { targetIssue: XdIssue ->
                if (outward) {
                    prototype.unlink(sourceIssue, targetIssue)
                } else {
                    prototype.unlink(targetIssue, sourceIssue)
                }
            }
        }
    }

    private fun getAllLinkedIssues(sourceIssue: XdIssue, linkAssociation: Map.Entry<String, DirectedLinkPrototype>): List<XdIssue> {
        return AssociationSemantics.getToMany(sourceIssue.entity, linkAssociation.key).asQuery(XdIssue).asSequence().toList()
    }

    private fun getLinkedIssuesFromCycle(sourceIssue: XdIssue, linkAssociation: Map.Entry<String, DirectedLinkPrototype>, cycleIssuesIds: Set<String>): List<XdIssue> {
        return AssociationSemantics.getToMany(sourceIssue.entity, linkAssociation.key)
                .asQuery(XdIssue)
                .asSequence()
                .filter {
                    val externalId = it.getExternalId(currentConfiguration)
                    if (externalId != null) {
                        return@filter cycleIssuesIds.contains(externalId)
                    }
                    // Linked issues without an external id in the current configuration are kept.
                    // They cannot be shown to belong to this cycle.
                    return@filter false
                }
                .toList()
    }

    private fun convertToIssueLink(stub: XdIssueLinkImportStub) {
        val sourceIssue = stub.snapshot.container
        val targetIssueId = stub.externalLinkedContainerId

        val prototype = XdIssueLinkPrototype.find(stub.linkTypeName)

        // When no link type has this name, the stub is skipped rather than failing the whole
        // import.
        if (prototype == null) {
            importDocumentFieldsLogger.debug { "${stub.getDebugInfo()}: skipped link import - issue ${sourceIssue.idReadable} -> ${stub.linkTypeName}:outward issue [externalId: $targetIssueId]: could not find issue link type ${stub.linkTypeName}" }
            return
        }

        // The lookup tries the external id first and falls back to the external visible id. When
        // neither matches, the stub is skipped and only a debug message is written.
        val targetIssue = (XdIssue.findByExternalId(targetIssueId)
                ?: XdIssue.findByExternalVisibleId(targetIssueId))
                ?: run {
                    importDocumentFieldsLogger.debug { "${stub.getDebugInfo()}: skipped link import - could not find target issue" }
                    return
                }

        // A cycle check is made only for aggregation link types. Other link types may form cycles.
        if (prototype.hasAggregationCycle(stub, targetIssue, sourceIssue)) {
            importDocumentFieldsLogger.debug { "${stub.getDebugInfo()}: skipped link import - aggregation link cycle" }
            return
        }

        if (stub.outward) {
            prototype.link(sourceIssue, targetIssue)
        } else {
            prototype.link(targetIssue, sourceIssue)
        }
    }

    private fun XdIssueLinkPrototype.hasAggregationCycle(stub: XdIssueLinkImportStub, targetIssue: XdIssue, sourceIssue: XdIssue): Boolean {
        if (this.aggregation) {
            // The inward association is used to walk up the chain. For an outward stub, adding
            // source -> target would create a cycle if source already sits somewhere above target,
            // or is target itself.
            val inwardAssociation = getAssociationName(false)
            val hasCycle = if (stub.outward) {
                hasAggregationLinkCycle(targetIssue, inwardAssociation, sourceIssue)
            } else {
                hasAggregationLinkCycle(sourceIssue, inwardAssociation, targetIssue)
            }
            if (hasCycle) {
                return true
            }
        }
        return false
    }

    /**
     * Walks up the aggregation chain from parent, taking the first issue on the given association
     * at each step. The path starts with issue itself, so reaching it again, or any issue already
     * seen, counts as a cycle. The walk stops when an issue has no issue on that association.
     */
    private fun hasAggregationLinkCycle(issue: XdIssue, associationName: String, parent: XdIssue): Boolean {
        val path = mutableSetOf(issue)
        var currentParent: XdIssue? = parent
        while (currentParent != null) {
            if (currentParent in path) return true
            path += currentParent
            currentParent = AssociationSemantics.getToMany(currentParent.entity, associationName).asQuery(XdIssue).firstOrNull()
        }
        return false
    }

    fun XdIssueLinkImportStub.getDebugInfo(): String {
        val left = "issue [xdId=${snapshot.container.idReadable}]"
        val right = "issue [externalId=$externalLinkedContainerId]"
        // The left and right sides are swapped for inward stubs, so the text always reads from the
        // link's source to its target.
        return if (outward) "$left -> $linkTypeName: $right" else "$right -> $linkTypeName: $left"
    }

}

// Cached link delegates backing the two extension properties below; each link names the other as its opposite.
private val snapshotDelegate: XdManyToOneRequiredLink<XdIssueLinkImportStub, XdIssueImportSnapshot> =
    XdPropertyCachedProvider {
        // Each stub must belong to a snapshot; deleting the snapshot cascades to its stubs, while
        // deleting a stub that still targets its snapshot fails.
        XdManyToOneRequiredLink<XdIssueLinkImportStub, XdIssueImportSnapshot>(
            XdIssueImportSnapshot::class.entityType,
            XdIssueImportSnapshot::linkStubs,
            null,
            null,
            OnDeletePolicy.FAIL,
            OnDeletePolicy.CASCADE
        )
    }.provideDelegate(
        null,
        XdIssueLinkImportStub::snapshot
    )

/**
 * Reverse side of the stub's snapshot link; must name the same pair of properties or the two sides
 * fall out of sync.
 */
private val linkStubsDelegate: XdOneToManyLink<XdIssueImportSnapshot, XdIssueLinkImportStub> =
    XdPropertyCachedProvider {
        XdOneToManyLink<XdIssueImportSnapshot, XdIssueLinkImportStub>(
            XdIssueLinkImportStub::class.entityType,
            XdIssueLinkImportStub::snapshot,
            null,
            null,
            OnDeletePolicy.FAIL,
            OnDeletePolicy.CLEAR,
            false
        )
    }.provideDelegate(
        null,
        XdIssueImportSnapshot::linkStubs
    )

/**
 * Required link, so every stub resolves to exactly one snapshot.
 */
val XdIssueLinkImportStub.snapshot: XdIssueImportSnapshot get() = snapshotDelegate.getValue(
    this,
    XdIssueLinkImportStub::snapshot
)

/**
 * Mutable query over the stubs that point back at this snapshot; empty when none do.
 */
val XdIssueImportSnapshot.linkStubs: XdMutableQuery<XdIssueLinkImportStub> get() = linkStubsDelegate.getValue(
    this,
    XdIssueImportSnapshot::linkStubs
)
