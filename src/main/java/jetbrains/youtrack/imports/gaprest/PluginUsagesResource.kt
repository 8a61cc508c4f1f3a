/*
 * Exposes import configurations as a REST collection under admin/pluginUsages, built on a Xodus
 * root-entity sequence resource. Reading requires the ADMIN_READ_APP permission and changes
 * require ADMIN_UPDATE_APP. Listing hides configurations whose noClientEntry flag is set. Deletion
 * hands the persistent entity to deleteImport.
 */
package jetbrains.youtrack.imports.gaprest

import javax.ws.rs.Path

import jetbrains.charisma.main.gapStoreProvider
import jetbrains.charisma.persistent.security.assertAccess
import jetbrains.gap.resource.defaultSecurityFilter
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.loggedInUser
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.resource.XodusRootEntitySequenceResource
import jetbrains.youtrack.gaprest.db.util.toKt
import jetbrains.youtrack.imports.model.deleteImport
import jetbrains.youtrack.imports.persistence.XdImportConfiguration

import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.util.getDBName

@Path("admin/pluginUsages")
class PluginUsagesResource : XodusRootEntitySequenceResource(
    gapStoreProvider, XdImportConfiguration,
    defaultSecurityFilter
) {

    override fun assertAccess() {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_READ_APP))
    }

    override fun assertUpdateAccess() {
        assertAccess(security.hasPermission(loggedInUser, Permission.ADMIN_UPDATE_APP))
    }

    /**
     * Queries every stored entity of the resource type and views the result as an
     * XdImportConfiguration query. It keeps only entries with noClientEntry equal to false and
     * converts each one lazily with toKt.
     */
    override fun getAll(): Sequence<DatabaseEntity> {
        return provider.currentStore.queryEngine.queryGetAll(type).asQuery(XdImportConfiguration)
            .query(XdImportConfiguration::noClientEntry eq false)
            .asSequence()
            .map { it.toKt() }
    }

    override fun doDelete(entity: DatabaseEntity) {
        // Only an ImportConfiguration wrapper carries an xdEntity. Any other DatabaseEntity throws
        // IllegalArgumentException before anything is deleted.
        val xdEntity = (entity as? ImportConfiguration)?.xdEntity ?: throw IllegalArgumentException()
        xdEntity.deleteImport()
    }
}
