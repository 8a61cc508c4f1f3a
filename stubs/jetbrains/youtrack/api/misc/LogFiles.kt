// Stand-in for the host's log files (jetbrains.youtrack.api.misc): the files of each kind of log in the log folder.
package jetbrains.youtrack.api.misc

import java.io.File

/** A kind of log and its file name (the module's log4j2.xml writes the import log). */
enum class LogFile(val fileName: String) {
    IMPORT("import.log")
}

/** The log folder: the system property logs.dir, else target/logs. */
class LogFileService {
    val folder: File
        get() = File(System.getProperty(LOGS_DIR_PROPERTY) ?: "target/logs")

    /** The files of the kind in the log folder: the current one and those rolled over from it. */
    fun getLogFiles(kind: LogFile): List<File> =
        folder.listFiles { file -> file.isFile && file.name.startsWith(kind.fileName) }?.sortedBy { it.name }.orEmpty()

    companion object {
        const val LOGS_DIR_PROPERTY = "logs.dir"
    }
}

val logFileService: LogFileService = LogFileService()
