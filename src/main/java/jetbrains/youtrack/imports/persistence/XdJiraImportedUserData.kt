/*
 * Defines a Jira-flavoured imported user record, kept in the TransientStoreContainer store, with a
 * companion factory that fills the inherited fields in one step.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.annotations.ApiClass
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import kotlinx.dnq.XdNaturalEntityType

@ApiClass(disableExtensionPropertiesSearch = true)
class XdJiraImportedUserData(entity: Entity) : XdImportedUserData(entity) {
    companion object : XdNaturalEntityType<XdJiraImportedUserData>(storeContainer = TransientStoreContainer) {

        /**
         * Maps externalId onto the inherited id and links the record to the given plugin
         * configuration as its integration.
         */
        fun new(login: String, externalId: String, configuration: XdPluginConfiguration) =
            new {
                this.login = login
                this.id = externalId
                this.integration = configuration
            }
    }
}
