/*
 * Grants or denies access to import configurations from the user's global permissions alone,
 * whatever the entity. Reads need the admin read permission and other operations the admin update
 * permission. Both are checked in the global project.
 */
package jetbrains.youtrack.imports.security

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.Operation
import jetbrains.youtrack.core.security.PerTypeEntitySecurity
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.core.security.isRead
import jetbrains.youtrack.core.security.security
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import kotlinx.dnq.XdEntityType
import org.springframework.stereotype.Component

@Component
class ImportConfigurationSecurity : PerTypeEntitySecurity<XdImportConfiguration> {

    override val xdEntityType: XdEntityType<XdImportConfiguration>
        get() = XdImportConfiguration

    override fun isAccessible(xdEntity: XdImportConfiguration, operation: Operation, user: XdUser): Boolean {
        // Every operation for which isRead is false, not only updates, falls to the update
        // permission.
        val permission = if (operation.isRead)
            Permission.ADMIN_READ_APP
        else
            Permission.ADMIN_UPDATE_APP
        return security.hasPermissionInGlobalProject(user, permission)
    }
}
