/*
 * Context factory for import scripts that turns an exceeded timeout into a ScriptTimeOutException
 * with a localized message.
 */
package jetbrains.youtrack.imports.persistent;

import java.util.concurrent.TimeUnit;

import jetbrains.mps.internationalization.runtime.Localizer;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;

import org.mozilla.javascript.Context;

public class ImportScriptingContextFactory extends ScriptingContextFactory {


    public ImportScriptingContextFactory(String timeoutPropertyName) {
        super(timeoutPropertyName);
    }

    @Override
    protected void reportScriptWasForciblyStopped() {
        super.reportScriptWasForciblyStopped();
    }

    protected void reportScriptTimedOut() {
        // toMinutes truncates, so a 1,800,000 ms timeout reads as 30 and a 90,000 ms timeout as 1.
        long minutes = TimeUnit.MILLISECONDS.toMinutes(getTimeout());
        // The exception returned by Context.reportRuntimeError supplies only the message text;
        // ScriptTimeOutException is what gets thrown.
        final String message = Context.reportRuntimeError(((Localizer) ServiceLocator.getBean("localizer")).localizedMsg("ImportScriptingContextFactory.Import_timed_out_It_s_execution_took_more_than_{0}", minutes)).getMessage();
        throw new ScriptTimeOutException(message);
    }
}
