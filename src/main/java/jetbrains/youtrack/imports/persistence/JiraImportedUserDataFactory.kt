/*
 * Overrides createUserData to build the more specific imported user data entity from the inherited
 * login and external ID, under the same effective configuration parent.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.scripts.persistent.currentConfiguration
import jetbrains.youtrack.scripts.persistent.getEffectiveParent

class JiraImportedUserDataFactory(login: String, externalId: String) : ImportedUserDataFactory(login, externalId) {

    override fun createUserData(): XdJiraImportedUserData {
        return XdJiraImportedUserData.new(login, externalId, currentConfiguration.getEffectiveParent())
    }
}
