// Stand-in for the host's JMX naming annotations and export: a bean is exported under the domain of its type and its name.
package jetbrains.youtrack.core.jmx

import javax.management.ObjectName
import org.springframework.core.annotation.AnnotationUtils
import org.springframework.jmx.export.annotation.AnnotationMBeanExporter
import org.springframework.stereotype.Component

@Target(AnnotationTarget.CLASS)
annotation class ManagedResourceType(val value: String)

@Target(AnnotationTarget.CLASS)
annotation class ManagedResourceName(val value: String)

/** Exports the `@ManagedResource` beans of the context, e.g. `Imports:name=ZendeskIntegration`. */
@Component
class HostMBeanExporter : AnnotationMBeanExporter() {
    init {
        setNamingStrategy { bean, beanKey ->
            val type = AnnotationUtils.findAnnotation(bean.javaClass, ManagedResourceType::class.java)?.value
            val name = AnnotationUtils.findAnnotation(bean.javaClass, ManagedResourceName::class.java)?.value
            ObjectName(type ?: "jetbrains.youtrack", "name", name ?: beanKey)
        }
    }
}
