/*
 * Stores, for one import configuration, project and document type, how far the import of that
 * project has come: when the last cycle started, whether the initial cycle is done, and a command
 * string. The companion finds a record by filtering the configuration's progress links on project
 * and converted type, or creates one, and findOrCreate puts the two together. The debugInfo
 * extension prints the project short name and the progress fields.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.runtime.DocType
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.and
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdNullableLongProp
import kotlinx.dnq.xdStringProp

class XdImportProjectProgress(entity: Entity) : XdEntity(entity) {
    /**
     * Deleting the configuration this record points to also deletes this record.
     */
    var configuration by xdLink1(
            XdImportConfiguration::projectProgresses,
            onDelete = OnDeletePolicy.FAIL,
            onTargetDelete = OnDeletePolicy.CASCADE
    )

    /**
     * Deleting the project also deletes this progress record.
     */
    var project by xdLink1(XdProject, onTargetDelete = OnDeletePolicy.CASCADE)
    var type by xdLink1(XdImportEntityType)
    var lastCycleStarted by xdNullableLongProp()

    /**
     * True if the initial import cycle is completed for the given project.
     */
    var isInitialCycleCompleted by xdBooleanProp()

    var command by xdStringProp()

    companion object : XdNaturalEntityType<XdImportProjectProgress>("ImportProjectProgress", TransientStoreContainer) {

        // Returns null when no progress under this configuration matches both the project and the
        // type; the document type is converted with XdImportEntityType.toXdType so it can be
        // compared with the stored type link.
        fun find(configuration: XdImportConfiguration, project: XdProject, docType: DocType): XdImportProjectProgress? {
            return configuration.projectProgresses.firstOrNull(
                    (XdImportProjectProgress::project eq project) and
                            (XdImportProjectProgress::type eq XdImportEntityType.toXdType(docType))
            )
        }

        fun create(
                configuration: XdImportConfiguration,
                project: XdProject,
                docType: DocType,
                init: (XdImportProjectProgress.() -> Unit)? = null
        ) = XdImportProjectProgress.new {
            this.configuration = configuration
            this.project = project
            this.type = XdImportEntityType.toXdType(docType)
            init?.invoke(this)
        }

        // Tries find first, so repeated calls with the same configuration, project and type reuse
        // one record; create gets no init block here, so a new record has only its links set.
        fun findOrCreate(
                configuration: XdImportConfiguration,
                project: XdProject,
                docType: DocType
        ) = find(configuration, project, docType) ?: create(configuration, project, docType)
    }
}

val XdImportProjectProgress.debugInfo
    get() = "ImportProgress(project=${project.shortName}, till=$lastCycleStarted, initial completed=$isInitialCycleCompleted)"
