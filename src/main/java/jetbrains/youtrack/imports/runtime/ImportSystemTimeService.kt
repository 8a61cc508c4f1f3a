/*
 * Gives the import its notion of "now" by reading the foreign server's clock. Each getNow call
 * requests server info from the client and parses its time string into a Long timestamp.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.api.time.SystemTimeService
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Service

@Service
class ImportSystemTimeService : SystemTimeService {
    override fun getNow(): Long = getCurrentServerTime()

    private fun getCurrentServerTime(): Long {
        importLogger.trace { "Requesting foreign server to retrieve server info" }
        // Nothing is cached, so each call makes a fresh request. This request sits outside the
        // try, so its errors propagate unwrapped.
        val serverInfo = client.serverInfo
        try {
            return serverInfo.time.parseTimeStamp()
        } catch (e: Exception) {
            // Only parse failures are wrapped, and the raw time string is included in the message.
            throw createException(e, "ImportProcedure.Could_not_parse_value_of_ServerInfo_time_{0}",
                serverInfo.time)
        }
    }
}

val importSystemTimeService: SystemTimeService
    get() = ServiceLocator.getBean("importSystemTimeService") as SystemTimeService
