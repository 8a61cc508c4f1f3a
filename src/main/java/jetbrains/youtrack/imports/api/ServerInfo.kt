/*
 * Value-equal holder for a server's version and time strings.
 */
package jetbrains.youtrack.imports.api

data class ServerInfo(val version: String, val time: String) {
    override fun toString(): String {
        return "ServerInfo(version=$version, time=$time)"
    }
}
