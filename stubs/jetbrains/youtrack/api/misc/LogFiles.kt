// Stand-in for the host's log files (jetbrains.youtrack.api.misc): a log4j2 appender writes the import log into the log folder.
package jetbrains.youtrack.api.misc

import java.io.File
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LogEvent
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.AbstractAppender
import org.apache.logging.log4j.core.config.LoggerConfig
import org.apache.logging.log4j.core.config.Property
import org.apache.logging.log4j.core.layout.PatternLayout
import org.springframework.beans.factory.InitializingBean
import org.springframework.stereotype.Component

/** A kind of log: its file name and the logger whose events it holds. */
enum class LogFile(val fileName: String, val loggerName: String) {
    IMPORT("import.log", "jetbrains.youtrack.imports.runtime")
}

/** The log folder: the system property logs.dir, else target/logs when there is a target folder, else a temp folder. */
class LogFileService {
    val folder: File
        get() = System.getProperty(LOGS_DIR_PROPERTY)?.let(::File)
            ?: if (File("target").isDirectory) File("target/logs") else File(System.getProperty("java.io.tmpdir"), "logs")

    private var installed = false

    /** Starts writing each kind of log to its file in the log folder (once; see LogFilesStart). */
    @Synchronized
    fun install() {
        if (installed) return
        installed = true
        val context = LogManager.getContext(false) as LoggerContext
        val config = context.configuration
        LogFile.values().forEach { kind ->
            val appender = FileLogAppender(kind, File(folder, kind.fileName)).also { it.start() }
            config.addAppender(appender)
            val logger = LoggerConfig(kind.loggerName, Level.INFO, false)
            logger.addAppender(appender, null, null)
            config.addLogger(kind.loggerName, logger)
        }
        context.updateLoggers()
    }

    /** The files of the kind in the log folder: the current one and those rolled over from it. */
    fun getLogFiles(kind: LogFile): List<File> =
        folder.listFiles { file -> file.isFile && file.name.startsWith(kind.fileName) }?.sortedBy { it.name }.orEmpty()

    private class FileLogAppender(kind: LogFile, private val file: File) : AbstractAppender(
        kind.name, null, PatternLayout.newBuilder().withPattern("%d{ISO8601} %-5level [%t] %c{1} - %msg%n").build(), true, Property.EMPTY_ARRAY
    ) {
        @Synchronized
        override fun append(event: LogEvent) {
            file.parentFile.mkdirs()
            file.appendBytes(layout.toByteArray(event))
        }
    }

    companion object {
        const val LOGS_DIR_PROPERTY = "logs.dir"
    }
}

val logFileService: LogFileService = LogFileService()

/** Starts the log files when the host starts its beans. */
@Component
class LogFilesStart : InitializingBean {
    override fun afterPropertiesSet() = logFileService.install()
}
