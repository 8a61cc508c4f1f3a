/*
 * Persists user records created during an import, tagging each with the plugin configuration that
 * produced it so that lookups by external id are scoped to one integration. Creation stores the
 * external id in the inherited id property. Lookup resolves the configuration to its effective
 * parent before matching. The factory choice depends on the current plugin's name.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.core.annotations.ApiMethod
import jetbrains.youtrack.core.annotations.ApiScope
import jetbrains.youtrack.persistent.UserDataFactory
import jetbrains.youtrack.persistent.XdUserData
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import jetbrains.youtrack.scripts.persistent.currentConfiguration
import jetbrains.youtrack.scripts.persistent.effectiveParent
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.xdLink0_1

@ApiClass(disableExtensionPropertiesSearch = true)
open class XdImportedUserData(entity: Entity) : XdUserData(entity) {

    /**
     * When the configuration is deleted, this link is cleared rather than cascaded, so the user
     * record survives without an integration.
     */
    var integration: XdPluginConfiguration? by xdLink0_1(XdPluginConfiguration, onTargetDelete = OnDeletePolicy.CLEAR)

    companion object : XdNaturalEntityType<XdImportedUserData>("ImportedUserData", TransientStoreContainer) {

        fun new(login: String, externalId: String, configuration: XdPluginConfiguration) = new {
            this.login = login
            this.id = externalId
            this.integration = configuration
        }

        @ApiMethod(scopes = [ApiScope.PLUGIN])
        fun findByExternalId(externalId: String, configuration: XdPluginConfiguration = currentConfiguration): XdImportedUserData? {
            // The lookup compares against the effective parent, so a record is found only if it
            // was stored with that resolved configuration.
            val config = configuration.effectiveParent
            return XdImportedUserData.filter { it.id eq externalId }.filter { it.integration eq config }.firstOrNull()
        }

        // This is a case-sensitive substring test: a plugin named "jira-cloud" gets the Jira
        // factory, while "Jira" gets the generic one.
        @ApiMethod(scopes = [ApiScope.PLUGIN])
        fun createFactory(login: String, externalId: String): UserDataFactory =
                if ("jira" in currentConfiguration.plugin.name) JiraImportedUserDataFactory(login, externalId)
                else ImportedUserDataFactory(login, externalId)
    }
}
