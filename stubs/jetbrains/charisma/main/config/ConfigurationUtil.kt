// Stand-in for the host's installation settings: a self-hosted instance unless set otherwise.
package jetbrains.charisma.main.config

object ConfigurationUtil {
    @JvmStatic
    @Volatile
    var isYoutrackHosted: Boolean = false
}
