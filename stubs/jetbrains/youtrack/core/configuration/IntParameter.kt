// Stand-in for the host's configuration parameters: read from system properties.
package jetbrains.youtrack.core.configuration

object IntParameter {
    fun fromConfig(name: String, default: () -> Int): Int = System.getProperty(name)?.toIntOrNull() ?: default()
}
