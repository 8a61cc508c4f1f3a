/*
 * Describes the source of an imported activity: a fixed origin id, the import user as author, the
 * wrapped event's timestamp and an integration built from the import configuration.
 */
package jetbrains.youtrack.imports.event

import jetbrains.charisma.persistence.user.User
import jetbrains.youtrack.api.events.Event
import jetbrains.youtrack.event.gaprest.impl.ActivityOrigin
import jetbrains.youtrack.event.gaprest.impl.Integration
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.imports.persistence.XdImportUser
import jetbrains.youtrack.scripts.persistent.XdAbstractPluginConfiguration

open class ImportEventOrigin(private val event: Event? = null, private val pluginUsage: XdAbstractPluginConfiguration? = null) : ActivityOrigin() {
    override val id: String
        get() = SyncByImportEventOriginProvider.IMPORT_EVENT_ORIGIN_ID

    override val author: User
        get() {
            val xdUser = XdImportUser.get()
            // The import user's persistent entity is wrapped through XodusDatabase into the User
            // type that the origin exposes.
            return XodusDatabase.wrap(User::class.java, xdUser.entity) as User
        }

    override val timestamp: Long
        get() {
            // Throws NullPointerException if the origin was built without an event.
            return event!!.timestamp
        }
    override val integration: Integration
        get() {
            return ImportIntegration(pluginUsage)
        }
}
