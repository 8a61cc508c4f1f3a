// Stand-in for the host's service locator: reads beans from the Spring context that the host's start set.
package jetbrains.youtrack.spring.runtime

import org.springframework.context.ApplicationContext

object ServiceLocator {
    @Volatile
    var context: ApplicationContext? = null

    private val ctx get() = context ?: throw IllegalStateException("The application context is not started")

    @JvmStatic
    fun getBean(name: String): Any = ctx.getBean(name)

    @JvmStatic
    fun <T> getBean(type: Class<T>): T = ctx.getBean(type)

    inline fun <reified T : Any> getBean(): T = getBean(T::class.java)

    @JvmStatic
    fun <T> getBeans(type: Class<T>): Collection<T> = ctx.getBeansOfType(type).values
}
