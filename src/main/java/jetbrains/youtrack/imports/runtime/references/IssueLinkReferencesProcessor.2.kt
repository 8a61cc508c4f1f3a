package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.imports.persistence.XdIssueImportSnapshot
import jetbrains.youtrack.imports.persistence.XdIssueLinkImportStub

import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.XdManyToOneRequiredLink
import kotlinx.dnq.link.XdOneToManyLink
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.util.XdPropertyCachedProvider
import kotlinx.dnq.util.entityType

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
