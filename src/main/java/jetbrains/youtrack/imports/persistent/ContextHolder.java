/*
 * Keeps the Rhino script contexts of running imports in a map keyed by import id, so that an
 * import script can be stopped by its id. setContext registers a TimedContext or, given null,
 * drops the entry; stop looks the entry up and calls the context's stop. The map is a
 * ConcurrentHashMap, so registering and stopping may happen on different threads.
 */
package jetbrains.youtrack.imports.persistent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jetbrains.youtrack.scripts.persistence.ScriptingContextFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mozilla.javascript.Context;

public class ContextHolder {
    protected static Log log = LogFactory.getLog(ContextHolder.class);
    private Map<String, ScriptingContextFactory.TimedContext> contexts = new ConcurrentHashMap<String, ScriptingContextFactory.TimedContext>();

    public ContextHolder() {
    }

    /**
     * A null context removes the id; a context of any other class is ignored with a warning, and
     * any earlier entry for that id stays in place.
     */
    public void setContext(String importId, Context cx) {
        if (cx == null) {
            if (log.isInfoEnabled()) {
                log.info("Removing " + importId + " from ContextHolder");
            }
            contexts.remove(importId);
        } else if (!(cx instanceof ScriptingContextFactory.TimedContext)) {
            if (log.isWarnEnabled()) {
                log.warn("Something unexpected happened: script context is not an instance of ScriptingContextFactory.TimedContext");
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Storing " + importId + " in ContextHolder");
            }
            contexts.put(importId, (ScriptingContextFactory.TimedContext) cx);
        }
    }

    /**
     * The entry is not removed here; it stays until setContext is called with null for the same
     * id.
     */
    public void stop(String importId) {
        ScriptingContextFactory.TimedContext ctx = contexts.get(importId);
        if (ctx != null) {
            ctx.stop();
        } else if (log.isInfoEnabled()) {
            log.info("The script " + importId + " was not running when there was an attempt to stop it.");
        }
    }
}
