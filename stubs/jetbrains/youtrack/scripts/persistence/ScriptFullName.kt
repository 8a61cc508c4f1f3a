// Stand-in for the host's script full name: "pluginName/entryName".
package jetbrains.youtrack.scripts.persistence

data class ScriptFullName(val pluginName: String, val scriptName: String) {
    override fun toString(): String = "$pluginName/$scriptName"

    companion object {
        /**
         * The plugin name may itself hold a slash (for example "@scope/plugin"), so the entry name
         * is what follows the last one.
         */
        fun parse(fullName: String): ScriptFullName {
            val slash = fullName.lastIndexOf('/')
            require(slash > 0 && slash < fullName.length - 1) { "Not a script full name: $fullName" }
            return ScriptFullName(fullName.substring(0, slash), fullName.substring(slash + 1))
        }
    }
}
