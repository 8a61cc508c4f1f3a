/*
 * Static helpers that revert or flush the current transient session, then signal that the script
 * is still alive when running inside a timed Rhino scripting context.
 */
package jetbrains.youtrack.imports.sandbox;

import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;

import org.mozilla.javascript.Context;

public class Transaction {

    public static void revert() {
        DnqUtils.getCurrentTransientSession().revert();
        tellemWeAreIn();

    }

    public static void flush() {
        DnqUtils.getCurrentTransientSession().flush();
        tellemWeAreIn();
    }

    private static void tellemWeAreIn() {
        // if in scripting context tell that we are alive
        Context ctx = Context.getCurrentContext();
        // If this thread has no context, or the context is of any other type, the signal is
        // skipped.
        if (
                ctx!=null
                &&
                ctx instanceof ScriptingContextFactory.TimedContext
                ) {
                    ((ScriptingContextFactory.TimedContext)ctx).imAlive();
                }
    }
}
