// Stand-in for the host's service locator as Java code calls it: the same beans as jetbrains.youtrack.spring.runtime.ServiceLocator.
package jetbrains.springframework.configuration.runtime

object ServiceLocator {
    @JvmStatic
    fun getBean(name: String): Any = jetbrains.youtrack.spring.runtime.ServiceLocator.getBean(name)

    @JvmStatic
    fun <T> getBean(type: Class<T>): T = jetbrains.youtrack.spring.runtime.ServiceLocator.getBean(type)
}
