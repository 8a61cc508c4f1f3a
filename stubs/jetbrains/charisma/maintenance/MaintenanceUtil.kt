// Stand-in for the host's maintenance helpers: file sizes for people.
package jetbrains.charisma.maintenance

object MaintenanceUtil {
    /** "512 B", "1.5 KB", "20.0 MB". */
    @JvmStatic
    fun formatFileSizeNoParenthesis(bytes: Long): String {
        val units = listOf("B", "KB", "MB", "GB", "TB")
        var size = bytes.toDouble()
        var unit = 0
        while (size >= 1024 && unit < units.lastIndex) {
            size /= 1024
            unit++
        }
        return if (unit == 0) "$bytes B" else String.format(java.util.Locale.ROOT, "%.1f %s", size, units[unit])
    }
}
