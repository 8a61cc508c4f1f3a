// Stand-in for the host's registration of its scripting singletons as Spring beans.
package jetbrains.youtrack.scripts

import jetbrains.youtrack.scripts.model.LoadedPluggableObjects
import jetbrains.youtrack.scripts.model.ScriptingContextHolder
import jetbrains.youtrack.scripts.model.loadedPluggableObjectsLocal
import org.springframework.context.annotation.Bean
import org.springframework.context.annotation.Configuration

@Configuration
open class ScriptingBeans {
    @Bean
    open fun scriptingContextHolder(): ScriptingContextHolder = jetbrains.youtrack.scripts.persistent.scriptingContextHolder

    /** Spring hands the registered ObjectVisitor beans to the loader. */
    @Bean
    open fun loadedPluggableObjectsLocal(): LoadedPluggableObjects = loadedPluggableObjectsLocal
}
