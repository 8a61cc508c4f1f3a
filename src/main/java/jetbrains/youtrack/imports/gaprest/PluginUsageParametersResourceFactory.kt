/*
 * Builds the parameters sub-resource for a plugin usage when the resource layer asks for one; the
 * object holds no state, so each call creates a new resource from its arguments.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.gap.resource.components.ResourceFactory
import jetbrains.gap.resource.metadata.MetaData

import kotlin.reflect.KMutableProperty1

object PluginUsageParametersResourceFactory : ResourceFactory<PluginUsage, Collection<PluginUsageParameter>> {
    override fun getSubResourceForEntity(parent: PluginUsage, property: KMutableProperty1<PluginUsage, Collection<PluginUsageParameter>>, meta: MetaData<PluginUsage, Collection<PluginUsageParameter>>): Any {
        return PluginUsageParametersResource(parent, property, meta)
    }
}
