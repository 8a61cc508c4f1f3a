/*
 * Records how far one project's import of one document type has got within an import cycle. The
 * companion looks up a record among the cycle's project progresses by project and type, or creates
 * one with those links set. startCycle and finishCycle stamp times from systemTimeService, and
 * finishing also clears the stored last document. lastDocument is kept as a JSON string and
 * rebuilt as DocumentInfo on read.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.time.systemTimeService
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.misc.readJsonObject
import jetbrains.youtrack.imports.misc.toJson
import jetbrains.youtrack.imports.runtime.DocType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

@Suppress("PropertyName")
class XdImportCycleProjectProgress(entity: Entity) : XdEntity(entity) {

    companion object : XdNaturalEntityType<XdImportCycleProjectProgress>("ImportCycleProjectProgress", TransientStoreContainer) {
        /**
         * Matches on both project and mapped type, returning null when the cycle has no such
         * record.
         */
        fun find(cycle: XdImportCycle, project: XdProject, docType: DocType): XdImportCycleProjectProgress? {
            return cycle.projectProgresses.firstOrNull(
                (XdImportCycleProjectProgress::project eq project) and (XdImportCycleProjectProgress::type eq XdImportEntityType.toXdType(docType))
            )
        }

        fun create(cycle: XdImportCycle, project: XdProject, docType: DocType, init: (XdImportCycleProjectProgress.() -> Unit)? = null): XdImportCycleProjectProgress {
            return XdImportCycleProjectProgress.new {
                this.cycle = cycle
                this.project = project
                this.type = XdImportEntityType.toXdType(docType)

                // Runs after the links are set, so init sees them and may override them.
                init?.invoke(this)
            }
        }
    }

    /**
     * Deleting the owning cycle or project deletes this record too.
     */
    var cycle by xdLink1(XdImportCycle::projectProgresses, onTargetDelete = OnDeletePolicy.CASCADE)
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var type by xdLink1(XdImportEntityType)

    var started by xdNullableLongProp()
    var finished by xdNullableLongProp()
    /**
     * Only finishCycle sets finished, so a started but unfinished record stays incomplete.
     */
    val isCompleted get() = finished != null

    fun startCycle() {
        started = systemTimeService.now
    }

    fun finishCycle() {
        finished = systemTimeService.now

        lastDocument = null
    }

    // Last processed document, stored as a JSON object with "id" and "key"
    private var lastDocumentJson by xdStringProp()

    var lastDocument: DocumentInfo?
        get() {
            val json = lastDocumentJson ?: return null
            // Yields null both when nothing is stored and when the JSON cannot be read as an
            // object.
            val map = json.readJsonObject() ?: return null
            return DocumentInfo(map["id"] as String, map["key"] as String?)
        }
        set(document) {
            // Assigning null stores null, which is how finishCycle clears it.
            lastDocumentJson = document?.let {
                mapOf(
                    "id" to it.id,
                    "key" to it.key
                ).toJson()
            }
        }
}
