// Stand-in for the host's JMX naming annotations: the domain type and name under which a bean is exported.
package jetbrains.youtrack.core.jmx

@Target(AnnotationTarget.CLASS)
annotation class ManagedResourceType(val value: String)

@Target(AnnotationTarget.CLASS)
annotation class ManagedResourceName(val value: String)
