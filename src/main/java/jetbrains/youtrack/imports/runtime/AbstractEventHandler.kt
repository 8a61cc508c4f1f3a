/*
 * Abstract base for imported history events: it resolves the author to a persistent user, lets the
 * subclass persist the event through doCreatePersistent, and logs the result.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.event.persistent.XdAbstractEvent
import jetbrains.youtrack.event.rollback.getEventDebugInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.persistent.XdUndefinedUser
import kotlinx.dnq.XdEntity

abstract class AbstractEventHandler(
    override val path: String,
    override val timestamp: Long,
    private val author: User?,
    private val xdAuthor: XdUser?,
    protected val target: XdEntity
) : EventHandler {

    /**
     * Subclasses return null when no event could be persisted; the trace message then points to
     * the errors instead of describing the event.
     */
    override fun createPersistent() {
        val xdEvent = doCreatePersistent(findXdAuthor())
        importDocumentHistoryLogger.trace {
            if (xdEvent != null) {
                "Persisted event $path -> [${getEventDebugInfo(xdEvent)}]"
            } else {
                "Persisted event $path -X could not persist an event, see details in errors"
            }
        }
    }

    /**
     * Resolution order: the given persistent user, then a lookup of the imported author, then the
     * undefined user, so a null author or a failed lookup never yields null.
     */
    private fun findXdAuthor(): XdUser {
        return xdAuthor ?: (author?.let(ImportFinderXdUser::findUser) ?: XdUndefinedUser.get())
    }

    protected abstract fun doCreatePersistent(xdAuthor: XdUser): XdAbstractEvent?
}
