// Stand-in for the hub's login helpers (jetbrains.jetpass.pojo.api.authority.profile).
package jetbrains.jetpass.pojo.api.authority.profile

object LoginUtils {
    private val forbidden = Regex("[\\s/\\\\:<>\"',]+")

    /** The login with each run of whitespace or characters a login may not hold replaced by "_". */
    @JvmStatic
    fun fix(login: String?): String? = login?.trim()?.replace(forbidden, "_")
}
