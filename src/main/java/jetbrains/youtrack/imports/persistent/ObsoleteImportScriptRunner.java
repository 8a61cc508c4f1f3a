/*
 * Contract for starting and stopping import scripts identified by full name, with results reported
 * through the passed status.
 */
package jetbrains.youtrack.imports.persistent;

import jetbrains.youtrack.scripts.persistence.EvaluationStatus;
import jetbrains.youtrack.scripts.persistence.ScriptFullName;
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters;

public interface ObsoleteImportScriptRunner {
    void stop(ScriptFullName name);

    void run(ScriptFullName name, AbstractEvaluationParameters params, EvaluationStatus status);
}
