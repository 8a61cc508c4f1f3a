/*
 * Rebuilds parent links of imported articles from import snapshots in two passes: the first clears
 * the parent of every snapshot's article, the second sets a parent from the snapshot's stub and
 * deletes the snapshot. Snapshots are read in chunks of 50 inside one transaction, and each pass
 * then opens a separate transaction per chunk. A stub names its parent by external id, which is
 * resolved to an article in the same project. The two extension properties at the end join a
 * snapshot and its parent stub one-to-one.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.persistence.XdArticleImportSnapshot
import jetbrains.youtrack.imports.persistence.XdArticleParentImportStub
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.imports.runtime.importDocumentFieldsLogger
import jetbrains.youtrack.imports.runtime.importLogger
import jetbrains.youtrack.scripts.persistent.findByExternalId
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.link.xdLink0_1_opposite_single
import kotlinx.dnq.link.xdLink1_opposite_single
import kotlinx.dnq.query.asSequence

object ArticleParentReferencesProcessor : AbstractFieldSnapshotReferencesProcessor() {

    override val processName: String
        get() = "Article parent links"

    override fun isDisabled(cycle: XdImportCycle): Boolean = false

    override fun doProcessReferences(cycle: XdImportCycle) {
        // snapshots are processed in chunks, one transaction per chunk
        val snapshots = transactional {
            // For example, 120 snapshots give chunks of 50, 50 and 20.
            cycle.articleParentSnapshots.asSequence().chunked(50).toList()
        }
        if (snapshots.isEmpty()) {
            importDocumentFieldsLogger.debug { "$debugInfo: no articles to process" }
            return
        }
        // Every chunk has its parent cleared before any new parent is set, so if adding fails
        // partway, articles in the remaining chunks keep a null parent.
        removeOldParent(snapshots)
        addNewParent(snapshots)
    }

    private fun removeOldParent(snapshots: List<List<XdArticleImportSnapshot>>) {
        var removedReferencesIn = 0
        try {
            snapshots.forEach { chunk ->
                transactional {
                    chunk.forEach { removeOldReferences(it) }
                }
                // The counter advances only after the chunk's transaction returns, so the count
                // logged in finally covers only completed chunks.
                removedReferencesIn += chunk.size
            }
        } finally {
            importDocumentFieldsLogger.debug { "$debugInfo: removed old parent in $removedReferencesIn articles" }
        }
    }

    private fun addNewParent(snapshots: List<List<XdArticleImportSnapshot>>) {
        var addedReferencesIn = 0
        try {
            snapshots.forEach { chunk ->
                transactional {
                    chunk.forEach {
                        addNewReferences(it)
                        // Snapshots without a stub are deleted as well; deleting a snapshot also
                        // deletes its stub through the CASCADE policy on the snapshot link.
                        it.delete()
                    }
                }
                addedReferencesIn += chunk.size
            }
        } finally {
            importDocumentFieldsLogger.debug { "$debugInfo: added parent in $addedReferencesIn articles" }
        }
    }

    internal fun removeOldReferences(snapshot: XdArticleImportSnapshot) {
        snapshot.container.parentArticle = null
    }

    internal fun addNewReferences(snapshot: XdArticleImportSnapshot) {
        // With no stub, the article keeps the null parent set in the first pass.
        snapshot.parentStub?.let { doProcessReferences(it) }
    }

    private fun doProcessReferences(stub: XdArticleParentImportStub) {
        // the parent is only linked when it belongs to the same project
        val targetArticle = XdArticle.findByExternalId(stub.externalLinkedContainerId)?.let {
            // An article in another project is treated as not found and is logged as skipped.
            it.takeIf { it.project == stub.snapshot.container.project }
        }
        if (targetArticle == null) {
            importLogger.debug {
                "$debugInfo: skipped link import - article ${stub.snapshot.container.idReadable} -> sub article " +
                        "[externalId: ${stub.externalLinkedContainerId}]: could not find target article"
            }
            return
        }

        stub.snapshot.container.parentArticle = targetArticle
    }

}

/**
 * CLEAR means that deleting the stub only nulls this link and leaves the snapshot in place.
 */
var XdArticleImportSnapshot.parentStub: XdArticleParentImportStub? by xdLink0_1_opposite_single(XdArticleParentImportStub::snapshot, onTargetDelete = OnDeletePolicy.CLEAR)

/**
 * Each stub must have exactly one snapshot, and deleting that snapshot deletes the stub.
 */
val XdArticleParentImportStub.snapshot: XdArticleImportSnapshot by xdLink1_opposite_single(XdArticleImportSnapshot::parentStub, onTargetDelete = OnDeletePolicy.CASCADE)
