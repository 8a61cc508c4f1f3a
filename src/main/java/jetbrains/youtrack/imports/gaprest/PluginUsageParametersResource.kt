/*
 * Exposes a plugin usage's parameters as a child collection resource over the Xodus database,
 * where applying a submitted parameter writes its name and value onto the parent's stored entity.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.gap.resource.metadata.MetaData
import jetbrains.youtrack.gaprest.db.XodusDatabase
import jetbrains.youtrack.gaprest.db.resource.XodusChildEntitySequenceResource

import kotlin.reflect.KMutableProperty1

class PluginUsageParametersResource(
        parent: PluginUsage,
        property: KMutableProperty1<PluginUsage, Collection<PluginUsageParameter>>,
        meta: MetaData<PluginUsage, Collection<PluginUsageParameter>>
) : XodusChildEntitySequenceResource<PluginUsage, PluginUsageParameter>(parent, property, meta, PluginUsageParameter::class.java) {
    /**
     * Applies the parameter by name through the parent's underlying entity instead of adding it to
     * the property's collection directly.
     */
    override fun doApply(entity: PluginUsageParameter): PluginUsageParameter {
        // setParameter stores the value and returns nothing, so the caller gets the submitted
        // parameter back.
        parent
                .xdEntity
                .setParameter(entity.name, entity.value)
        return entity
    }
}
