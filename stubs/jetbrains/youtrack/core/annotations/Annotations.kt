// Stand-in for the host's API annotations: markers only.
package jetbrains.youtrack.core.annotations

@Target(AnnotationTarget.CLASS)
annotation class LocalScoped
