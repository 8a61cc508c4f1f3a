// Stand-in for the host's user merge and deletion handlers (the host's dispatch to them is in jetbrains.youtrack.core.HostDispatch).
package jetbrains.youtrack.api.user

import jetbrains.youtrack.core.persistent.user.XdUser

interface UserMergeHandler {
    /** Handlers run by ascending priority. */
    fun getPriority(): Int
    fun userMerged(from: XdUser, into: XdUser)
    fun userDeleted(deleted: XdUser, successor: XdUser)
}
