/*
 * Connects import runs to store transactions. Before each flush, ahead of the constraint checks,
 * it applies the pending iterable changes of the current import context. This only happens when
 * the holder returns an ImportContext. Any other context, or none, is ignored. The
 * constraint-failure and flushed callbacks do nothing.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.database.TransientEntityChange
import jetbrains.exodus.database.TransientStoreSession
import jetbrains.youtrack.api.importConfig.ImportTransactionListener
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException
import jetbrains.youtrack.scripts.model.ScriptingContextHolder
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Service

@Service("importTransactionsListener")
class ImportTransactionsListener : ImportTransactionListener {
    /**
     * Set by Spring injection, so it must not be read before injection has finished.
     */
    @Autowired
    lateinit var scriptingContextHolder: ScriptingContextHolder

    override fun afterConstraintsFail(session: TransientStoreSession, exceptions: Set<DataIntegrityViolationException>) {

    }

    override fun beforeFlushBeforeConstraints(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {
        (scriptingContextHolder.get() as? ImportContext)?.applyIterableChanges()
    }

    override fun flushed(session: TransientStoreSession, changedEntities: MutableSet<TransientEntityChange>) {

    }

}
