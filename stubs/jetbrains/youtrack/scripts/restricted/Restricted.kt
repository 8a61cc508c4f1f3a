// Stand-in for the host's restricted helpers: the default time zone and zip entries.
package jetbrains.youtrack.scripts.restricted

import java.io.InputStream
import java.util.TimeZone
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream

/** The time zone of the server, used when a script gives none. */
val defaultTimeZoneId: String get() = TimeZone.getDefault().id

/** Writes one entry of the given size with the content of the stream. */
fun ZipArchiveOutputStream.putEntry(name: String, size: Long, content: InputStream) {
    putArchiveEntry(ZipArchiveEntry(name).also { it.size = size })
    content.copyTo(this)
    closeArchiveEntry()
}
