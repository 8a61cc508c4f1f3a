// Stand-in for the host's export of user details to the hub: each factory gives the hub details of a user.
package jetbrains.youtrack.api.ring

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.spring.runtime.ServiceLocator

interface HubExportUserDataFactory {
    /** The hub's details DTOs of the user. */
    fun getUserDetails(user: XdUser): List<Any>
}

/** What the host sends to the hub for the user: the details of every factory. */
fun hubUserDetails(user: XdUser): List<Any> =
    ServiceLocator.getBeans(HubExportUserDataFactory::class.java).flatMap { it.getUserDetails(user) }
