/*
 * Tells the user-job framework which delete-configuration jobs belong to an entity: an import
 * configuration gets the jobs that point at it, and any other entity gets none.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.charisma.executor.UserJobTypeAware
import jetbrains.youtrack.api.executor.XdUserJob
import jetbrains.youtrack.imports.persistence.XdDeleteImportConfigurationUserJob
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import kotlinx.dnq.XdEntity
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
open class DeleteImportConfigurationJobTypeAware : UserJobTypeAware {
    override fun getJobsForEntity(entity: XdEntity): XdQuery<XdUserJob> {
        // Any entity that is not an import configuration, such as a project, yields an empty
        // XdUserJob query rather than null.
        return if (entity !is XdImportConfiguration) {
            XdUserJob.emptyQuery()
        } else XdDeleteImportConfigurationUserJob.query(XdDeleteImportConfigurationUserJob::configuration eq entity)
    }
}
