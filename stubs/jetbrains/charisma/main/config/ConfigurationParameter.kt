// Stand-in for the host's configuration: parameters are system properties.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    @JvmStatic
    fun getParameter(name: String, default: String?): String? = System.getProperty(name, default)
}
