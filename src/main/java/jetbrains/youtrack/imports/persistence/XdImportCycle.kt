/*
 * Stores one import run: who ran it, its start and finish times, its option flags, and links to
 * its configuration, per-project progress and imported snapshots. The external ids of imported
 * issues and articles build up in two blob strings joined by SEP. addExternalIds appends to them
 * and getExternalsIds reads them back as a set. start stamps the start time. finish marks the run
 * completed, deletes every project progress record, then stamps the finish time.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.imports.runtime.DocType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdMutableQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.xdBlobStringProp
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdLongProp
import kotlinx.dnq.xdStringProp

class XdImportCycle(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdImportCycle>("ImportCycle", TransientStoreContainer) {
        const val SEP = ":"
    }

    var author by xdLink1(XdUser)
    var started by xdLongProp()
    var finished by xdLongProp()
    var specialType: XdImportCycleType? by xdLink0_1(XdImportCycleType)
    var timestampFormats: String? by xdStringProp()
    var realEventsMode by xdBooleanProp()
    var disableHistoryProcessing by xdBooleanProp()
    var disableLinksProcessing by xdBooleanProp()
    var overrideLinks by xdBooleanProp()

    /**
     * Because of CASCADE, deleting the configuration also deletes this cycle.
     */
    var pluginConfiguration: XdImportConfiguration by xdLink1(XdImportConfiguration::cycles, onTargetDelete = OnDeletePolicy.CASCADE)
    val projectProgresses: XdMutableQuery<XdImportCycleProjectProgress> by xdLink0_N(XdImportCycleProjectProgress::cycle)
    var isCompleted by xdBooleanProp()

    // SEP-separated external ids
    internal var issuesExternalIds: String? by xdBlobStringProp()
    internal var articlesExternalIds: String? by xdBlobStringProp()

    val issueSnapshots: XdMutableQuery<XdIssueImportSnapshot> by xdLink0_N(XdIssueImportSnapshot::cycle)
    val articleParentSnapshots: XdMutableQuery<XdArticleImportSnapshot> by xdLink0_N(XdArticleImportSnapshot::cycle)

    /**
     * Appends to the string chosen by docType. For example, a stored "a:b" plus ids [c, d] becomes
     * "a:b:c:d". With no stored value, the ids are written without a leading separator. An empty
     * list changes nothing, so a null field stays null.
     */
    fun addExternalIds(ids: List<String>, docType: DocType) {
        val externalIdsProperty = when (docType) {
            DocType.ISSUE -> XdImportCycle::issuesExternalIds
            DocType.ARTICLE -> XdImportCycle::articlesExternalIds
        }
        if (ids.isNotEmpty()) {
            val externalIds = externalIdsProperty.get(this)
            if (externalIds == null) {
                externalIdsProperty.set(this, ids.joinToString(separator = SEP))
            } else {
                externalIdsProperty.set(this, externalIds + ids.joinToString(separator = SEP, prefix = SEP))
            }
        }
    }

    /**
     * Splits the stored string on SEP, so repeated ids collapse into one set entry. A null field
     * yields an empty set.
     */
    fun getExternalsIds(docType: DocType) : Set<String> {
        return when (docType) {
            DocType.ISSUE -> XdImportCycle::issuesExternalIds
            DocType.ARTICLE -> XdImportCycle::articlesExternalIds
        }.get(this)?.split(SEP)?.toSet() ?: emptySet()
    }

    fun start() {
        started = systemTimeService.now
    }

    fun finish() {
        isCompleted = true
        // Progress records are needed only while the run is active, so they are removed before the
        // finish time is set.
        projectProgresses.asSequence().forEach { it.delete() }
        finished = systemTimeService.now
    }
}
