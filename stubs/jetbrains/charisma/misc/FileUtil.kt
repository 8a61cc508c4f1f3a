// Stand-in for the host's file helpers: temporary files in the host's temp folder.
package jetbrains.charisma.misc

import java.io.File

object FileUtil {
    /** A new empty file named "<prefix>...<suffix>" in the temp folder; a suffix without a dot gets one. */
    @JvmStatic
    fun createTempFile(prefix: String, suffix: String): File =
        File.createTempFile(prefix, if (suffix.startsWith(".")) suffix else ".$suffix")
}
