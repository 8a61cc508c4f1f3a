/*
 * REST view of a user job that deletes an import configuration: it links to the target
 * configuration, copies that link on update and reports whether the current user holds the
 * ADMIN_UPDATE_APP permission.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.charisma.executor.UserJob
import jetbrains.charisma.main.entityDelegate
import jetbrains.gap.resource.Entity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.helpers.directed
import jetbrains.youtrack.gaprest.db.util.applyLink
import jetbrains.youtrack.imports.persistence.XdDeleteImportConfigurationUserJob

open class DeleteImportConfigurationUserJob : UserJob() {

    override val xdEntity by entityDelegate<XdDeleteImportConfigurationUserJob>()

    var configuration: ImportConfiguration? by directed(ImportConfiguration::class.java)

    override fun updateFrom(that: Entity<*>) {
        super.updateFrom(that)
        // Runs after the base-class update, and this step copies only the configuration link from
        // the incoming entity.
        applyLink(that, DeleteImportConfigurationUserJob::configuration)
    }

    /**
     * Checks the global ADMIN_UPDATE_APP permission only, not any right tied to the configuration
     * being deleted.
     */
    open fun isOperationPermitted(): Boolean {
        return security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP)
    }
}
