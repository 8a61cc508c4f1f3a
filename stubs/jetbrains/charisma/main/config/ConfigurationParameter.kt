// Stand-in for the host's configuration: parameters are system properties.
package jetbrains.charisma.main.config

object ConfigurationParameter {
    @JvmStatic
    @JvmOverloads
    fun getParameter(name: String, default: String? = null): String? = System.getProperty(name, default)
}
