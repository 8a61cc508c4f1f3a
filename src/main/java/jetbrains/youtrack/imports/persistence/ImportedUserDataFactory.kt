/*
 * Supplies user data for imported accounts: createUserData builds an XdImportedUserData from the
 * stored login and external ID, parented to the current configuration's effective parent.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.persistent.UserDataFactory
import jetbrains.youtrack.scripts.persistent.currentConfiguration
import jetbrains.youtrack.scripts.persistent.getEffectiveParent

open class ImportedUserDataFactory(val login: String, val externalId: String) : UserDataFactory {
    override fun createUserData(): XdImportedUserData {
        return XdImportedUserData.new(login, externalId, currentConfiguration.getEffectiveParent())
    }
}
