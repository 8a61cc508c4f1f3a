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
    override fun doApply(entity: PluginUsageParameter): PluginUsageParameter {
        // setParameter returns the stored parameter entity, which is wrapped so the caller gets
        // the persisted parameter and not the submitted object.
        val xdEntity = (parent as PluginUsage)
                .xdEntity
                .setParameter(entity.name, entity.value)
        return XodusDatabase.wrap(PluginUsageParameter::class.java, xdEntity.entity)
    }
}
