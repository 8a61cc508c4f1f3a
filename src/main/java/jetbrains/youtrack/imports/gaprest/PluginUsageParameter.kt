/*
 * REST parameter of a plugin usage, made of a required name and an optional value, whose id is its
 * name.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.gap.resource.Secured
import jetbrains.gap.resource.metadata.DelegateProvider
import jetbrains.gap.resource.metadata.string
import jetbrains.gap.resource.metadata.string_required

open class PluginUsageParameter : DelegateProvider<PluginUsageParameter>(), Secured {
    var name by string_required()
    open val id: String get() = name
    var value by string()

    /**
     * Only a parameter named exactly "password" is reported as not accessible.
     */
    override fun isAccessible() = name != "password"
}
