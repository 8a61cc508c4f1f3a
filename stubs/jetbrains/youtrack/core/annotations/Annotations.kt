// Stand-in for the host's API annotations: markers only.
package jetbrains.youtrack.core.annotations

@Target(AnnotationTarget.CLASS)
annotation class LocalScoped

enum class ApiScope { PLUGIN }

@Target(AnnotationTarget.CLASS)
annotation class ApiClass(val disableExtensionPropertiesSearch: Boolean = false)

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class ApiMethod(val scopes: Array<ApiScope> = [])

@Target(AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.CLASS, AnnotationTarget.PROPERTY)
annotation class ApiDoc(val value: String)

@Target(AnnotationTarget.FUNCTION)
annotation class ApiDocReturns(val value: String)

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ApiJsDocIgnore

@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class ApiMpsIgnore

@Target(AnnotationTarget.FUNCTION)
annotation class PluginSandbox
