/*
 * Wraps a Client behind a reflection proxy handler, so each call on the proxy is forwarded to the
 * wrapped client and logged at trace level with its arguments and result. Before and after the
 * forwarded call, the current Rhino context's imAlive is called if that context is a TimedContext.
 * Reflection wrapper exceptions are unwrapped, so callers see the client's own exception.
 */
package jetbrains.youtrack.imports.runtime

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.UndeclaredThrowableException

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.scripts.persistent.ScriptingContextFactory.TimedContext

import org.mozilla.javascript.Context

class ClientInvocationsLoggingHandler(
    private val client: Client
) : InvocationHandler {
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        // This check runs only when JVM assertions are enabled; otherwise calls inside a
        // transaction go through unchecked.
        assert(DnqUtils.getCurrentTransientSession() == null) { "Client methods invocations should not be performed " +
                "inside a DB transaction" }
        (Context.getCurrentContext() as? TimedContext)?.imAlive()
        val result = try {
            // A proxy passes null args for methods without parameters, so that case calls invoke
            // without spreading an array.
            if (args != null) method.invoke(client, *args) else method.invoke(client)
        } catch (e: UndeclaredThrowableException) {
            // Both catches rethrow the wrapped cause, so the caller never sees a reflection
            // wrapper around the client's exception.
            throw e.undeclaredThrowable
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // Null args are logged as "() " and a null result as "<nothing>".
        logger.trace {
            "Invocation of client method ${method.name} arguments:" +
            "${args?.joinToString(prefix = "\n(", postfix = ")\n") ?: "() "}" +
            "returns:${result?.let { "\n$result" } ?: "<nothing>"}"
        }
        (Context.getCurrentContext() as? TimedContext)?.imAlive()
        return result
    }
}
