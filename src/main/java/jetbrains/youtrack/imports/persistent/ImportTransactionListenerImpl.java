/*
 * Transaction listener that, before constraints are checked on a flush, applies the pending
 * iterable changes of the current import scripting context. Only the before-constraints callback
 * does any work; the others return at once.
 */
package jetbrains.youtrack.imports.persistent;

import java.util.Set;

import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.api.importConfig.ImportTransactionListener;
import jetbrains.youtrack.scripts.model.AbstractScriptingContext;
import jetbrains.youtrack.scripts.model.ScriptingContextHolder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImportTransactionListenerImpl implements ImportTransactionListener {


    public void beforeFlushBeforeConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
        // The context comes from the shared scriptingContextHolder bean, so only flushes made
        // while an ImportContext is held are affected; with no context, or with another kind of
        // context, the method returns without effect.
        AbstractScriptingContext scriptingContext = ((ScriptingContextHolder) ServiceLocator.getBean("scriptingContextHolder")).get();
        if (scriptingContext == null) {
            return;
        }
        // The instanceof test would also reject null; the explicit null check only returns
        // earlier.
        if (!(scriptingContext instanceof ImportContext)) {
            return;
        }
        final ImportContext importContext = (ImportContext) scriptingContext;
        importContext.applyIterableChanges();

    }

    public void flushed(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {

    }


    @Deprecated
    public void beforeFlushAfterConstraints(@NotNull TransientStoreSession session, @Nullable Set<TransientEntityChange> changes) {
        return;
    }

    public void afterConstraintsFail(@NotNull TransientStoreSession session, @NotNull Set<DataIntegrityViolationException> exceptions) {
        return;
    }


}
