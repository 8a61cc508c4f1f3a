/*
 * Moves import cycle authorship when a user goes away. On a merge, cycles written by the source
 * user pass to the target user. On a deletion, they pass to XdDeletedUser.get(), not to the given
 * successor.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.youtrack.api.user.UserMergeHandler
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.persistent.XdDeletedUser
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

@Component
open class ImportUserMergeHandler : UserMergeHandler {
    override fun getPriority(): Int {
        return 10000
    }

    override fun userMerged(from: XdUser, into: XdUser) {
        updateImportCycles(from, into)
    }

    override fun userDeleted(deleted: XdUser, successor: XdUser) {
        updateImportCycles(deleted, XdDeletedUser.get())
    }

    private fun updateImportCycles(from: XdUser, into: XdUser) {
        // Each matching cycle is updated in turn while the query sequence is being iterated.
        XdImportCycle.query(XdImportCycle::author eq from)
                .asSequence()
                .forEach { it.author = into }

    }
}
