// Stand-in for the host's file helpers (jetbrains.charisma.misc).
package jetbrains.charisma.misc

import java.io.File

object FileUtil {
    /** A new empty file in the temp folder, named prefix...suffix with a dot before the suffix. */
    fun createTempFile(prefix: String, suffix: String): File = File.createTempFile(prefix, ".$suffix")
}
