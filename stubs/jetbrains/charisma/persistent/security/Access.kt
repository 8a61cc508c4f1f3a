// Stand-in for the host's access assertion: a refused access is a 403.
package jetbrains.charisma.persistent.security

import javax.ws.rs.ForbiddenException

/** Throws 403 Forbidden unless access is granted. */
fun assertAccess(granted: Boolean) {
    if (!granted) throw ForbiddenException("Access denied")
}
