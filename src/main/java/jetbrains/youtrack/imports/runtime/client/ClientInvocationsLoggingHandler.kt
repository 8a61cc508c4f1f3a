/*
 * Reflection proxy handler that forwards each call to a wrapped Client and logs it through three
 * separate loggers. Invocation logs a shortened call at debug level, InvocationFull logs the full
 * arguments at trace level, and InvocationResult logs the returned value at trace level.
 * Reflection wrapper exceptions are unwrapped, so callers see the exception the client itself
 * threw.
 */
package jetbrains.youtrack.imports.runtime.client

import java.lang.reflect.InvocationHandler
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.UndeclaredThrowableException

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.imports.api.Client
import mu.KLogging

class ClientInvocationsLoggingHandler(private val client: Client) : InvocationHandler {

    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? {
        // This check runs only when JVM assertions are enabled; it fails if a transient DB session
        // is open on the current thread.
        assert(DnqUtils.getCurrentTransientSession() == null) {
            "Client methods invocations should not be performed inside a DB transaction"
        }
        Invocation.logger.debug {
            val invocationShortStr = if (args == null || args.isEmpty()) "${method.name}()" else
                "${method.name}(" + toShortString(args) + ")"
            "Invoking client method: $invocationShortStr"
        }
        InvocationFull.logger.trace {
            val argumentsStr = if (args == null) "() " else args.joinToString(prefix = "\n(", postfix = ")\n")
            "Invoking client method: ${method.name} arguments: $argumentsStr"
        }
        var result: Any? = null
        try {
            result = if (args != null) {
                method.invoke(client, *args)
            } else {
                method.invoke(client)
            }
        } catch (e: UndeclaredThrowableException) {
            // Rethrowing the inner cause hides the reflection wrapper from the proxy's caller.
            throw e.undeclaredThrowable
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        InvocationResult.logger.trace {
            "Invocation of client method: ${method.name} returns: ${if (result != null) "\n$result" else "<nothing>"}"
        }
        return result
    }

    // Each argument is cut off at its first comma
    private fun toShortString(args: Array<out Any?>) = args.joinToString {
        // An argument that prints as "a,b" becomes "a...", and one with no comma is kept whole.
        it.toString().run { indexOf(",").let { if (it != -1) substring(0, it) + "..." else this } }
    }
}

private class Invocation {
    companion object : KLogging()
}

private class InvocationFull {
    companion object : KLogging()
}

private class InvocationResult {
    companion object : KLogging()
}
