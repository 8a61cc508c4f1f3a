/*
 * Checks the import log download action against a recording servlet response. An admin receives
 * import_log.zip holding import.log with a line just written. A user without the admin read
 * permission gets 403, and an empty logs directory gives 404. After each test, the user is logged
 * out and the logs directory property is cleared.
 */
package jetbrains.youtrack.imports.gaprest

import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.util.zip.ZipInputStream
import javax.servlet.ServletOutputStream
import javax.servlet.WriteListener
import javax.servlet.http.HttpServletResponse
import jetbrains.charisma.service.userService
import jetbrains.youtrack.api.misc.LogFileService
import jetbrains.youtrack.core.HostStart
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.principalManager
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.runtime.importLogger
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

class ImportLogDownloadDispatchActionTest {
    private val action = ImportLogDownloadDispatchAction()

    @AfterEach
    fun logout() {
        principalManager.setLoggedInUser(null)
        // Clearing the property returns later tests to the default logs directory.
        System.clearProperty(LogFileService.LOGS_DIR_PROPERTY)
    }

    @Test
    fun `zips the import log`() {
        // The line is written before the download, so the zipped log must contain it.
        importLogger.warn { "A line of the import log" }
        principalManager.setLoggedInUser(transactional { userService.root })
        val response = Response()
        action.dispatch(response.proxy)

        // The action names the download through the Content-Disposition header.
        assertEquals("attachment; filename=\"import_log.zip\"", response.headers["Content-Disposition"])
        // generateSequence stops when nextEntry returns null, and each readBytes reads the current
        // entry's content.
        val entries = ZipInputStream(response.body.toByteArray().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to zip.readBytes().decodeToString() }
        }
        assertTrue(entries["import.log"]!!.contains("A line of the import log"))
    }

    @Test
    fun `refuses a user without the admin read permission`() {
        // A new user with no roles lacks the admin read permission.
        principalManager.setLoggedInUser(transactional { XdUser.new { login = "log-reader" } })
        val response = Response()
        action.dispatch(response.proxy)
        // The refusal arrives through sendError, which the proxy records as the status.
        assertEquals(HttpServletResponse.SC_FORBIDDEN, response.status)
    }

    @Test
    fun `answers not found when there is no log`() {
        // An empty temporary directory as the logs directory leaves no log to send.
        System.setProperty(LogFileService.LOGS_DIR_PROPERTY, Files.createTempDirectory("no-logs").toString())
        principalManager.setLoggedInUser(transactional { userService.root })
        val response = Response()
        action.dispatch(response.proxy)
        assertEquals(HttpServletResponse.SC_NOT_FOUND, response.status)
    }

    /** The servlet response as the host's dispatcher hands it: headers, status and body recorded. */
    private class Response {
        val headers = HashMap<String, String>()
        /**
         * The status stays SC_OK unless sendError is called.
         */
        var status = HttpServletResponse.SC_OK
        val body = ByteArrayOutputStream()
        private val stream = object : ServletOutputStream() {
            // Each byte the action writes goes into body.
            override fun write(b: Int) = body.write(b)
            // isReady always reports true and the write listener is ignored, so writes proceed at
            // once without asynchronous IO.
            override fun isReady() = true
            override fun setWriteListener(listener: WriteListener?) {}
        }

        /**
         * The proxy records only setHeader, sendError and getOutputStream, and every other method
         * of the response does nothing.
         */
        val proxy = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(HttpServletResponse::class.java)) { _, method, args ->
            when (method.name) {
                "setHeader" -> headers[args[0] as String] = args[1] as String
                "sendError" -> status = args[0] as Int
                "getOutputStream" -> return@newProxyInstance stream
            }
            // null is the result for the recording calls and for every method not handled above.
            null
        } as HttpServletResponse
    }

    companion object {
        @JvmStatic
        @BeforeAll
        fun start() {
            HostStart.start()
        }
    }
}
