// Stand-in for the host's external references: the id an entity has in the source system of a plugin configuration.
package jetbrains.youtrack.scripts.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdEntityType
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdLink0_1
import kotlinx.dnq.xdStringProp

/**
 * Held by the plugged data container of the entity. A reference belongs to the effective parent
 * of a configuration, so the configurations under one umbrella share their entities.
 */
open class XdExternalReference(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdExternalReference>()

    var id by xdStringProp()

    var visibleId by xdStringProp()

    var configuration: XdAbstractPluginConfiguration? by xdLink0_1(XdAbstractPluginConfiguration)

    /** The configuration, as the older code names it. */
    var integration: XdPluginConfiguration? by xdLink0_1(XdPluginConfiguration, "configuration")
}

private fun XdEntity.referenceFor(configuration: XdAbstractPluginConfiguration): XdExternalReference? {
    val root = configuration.effectiveParent
    return XdPluggedDataContainer.find(this, root.plugin)?.externalReferences?.asSequence()
        ?.firstOrNull { it.configuration == root }
}

private fun XdEntity.referenceOrNew(configuration: XdAbstractPluginConfiguration): XdExternalReference =
    referenceFor(configuration) ?: configuration.effectiveParent.let { root ->
        XdExternalReference.new { this.configuration = root }.also {
            XdPluggedDataContainer.findOrNew(entity, root.plugin).externalReferences.add(it)
        }
    }

fun XdEntity.getExternalId(configuration: XdAbstractPluginConfiguration = currentConfiguration): String? =
    referenceFor(configuration)?.id

@JvmName("externalIdOf")
fun getExternalId(entity: XdEntity, configuration: XdAbstractPluginConfiguration): String? = entity.getExternalId(configuration)

/** Null removes the reference. */
fun XdEntity.setExternalId(externalId: String?, configuration: XdAbstractPluginConfiguration = currentConfiguration) {
    if (externalId == null) {
        referenceFor(configuration)?.delete()
    } else {
        referenceOrNew(configuration).id = externalId
    }
}

@JvmName("setExternalIdOf")
fun setExternalId(entity: XdEntity, externalId: String?, configuration: XdAbstractPluginConfiguration) =
    entity.setExternalId(externalId, configuration)

/** The external id for the configuration of the running script. */
var XdEntity.externalId: String?
    get() = getExternalId(currentConfiguration)
    set(value) = setExternalId(value, currentConfiguration)

fun XdEntity.getExternalVisibleId(configuration: XdAbstractPluginConfiguration = currentConfiguration): String? =
    referenceFor(configuration)?.visibleId

fun XdEntity.setExternalVisibleId(externalVisibleId: String, configuration: XdAbstractPluginConfiguration = currentConfiguration) {
    referenceOrNew(configuration).visibleId = externalVisibleId
}

/** The entities of the type whose reference for the configuration passes the test. */
private fun <T : XdEntity> XdEntityType<T>.findByReference(
    configuration: XdAbstractPluginConfiguration,
    test: (XdExternalReference) -> Boolean
): Sequence<T> {
    val root = configuration.effectiveParent
    val ownerLink = XdPluggedDataContainer.getBackwardLinkName(this)
    return XdPluggedDataContainer.query(XdPluggedDataContainer::plugin eq root.plugin).asSequence()
        .filter { container -> container.externalReferences.asSequence().any { it.configuration == root && test(it) } }
        .mapNotNull { it.entity.getLink(ownerLink) }
        .map { wrap(it) }
}

fun <T : XdEntity> XdEntityType<T>.findByExternalId(
    externalId: String,
    filter: ((T) -> Boolean)? = null,
    configuration: XdAbstractPluginConfiguration = currentConfiguration
): T? = findByReference(configuration) { it.id == externalId }.firstOrNull { filter == null || filter(it) }

fun <T : XdEntity> XdEntityType<T>.findByExternalId(externalId: String, filter: (T) -> Boolean): T? =
    findByExternalId(externalId, filter, currentConfiguration)

fun <T : XdEntity> findByExternalId(entityType: XdEntityType<T>, externalId: String): T? = entityType.findByExternalId(externalId)

fun <T : XdEntity> XdEntityType<T>.findByExternalVisibleId(
    externalVisibleId: String,
    configuration: XdAbstractPluginConfiguration = currentConfiguration
): T? = findByReference(configuration) { it.visibleId == externalVisibleId }.firstOrNull()

/** The entities of this query that have the external id for the running script's configuration. */
fun <T : XdEntity> XdQuery<T>.findManyInQueryByExternalId(
    externalId: String,
    configuration: XdAbstractPluginConfiguration = currentConfiguration
): XdQuery<T> = asSequence().filter { it.getExternalId(configuration) == externalId }.map { it.entity }.toList()
    .asQuery(entityType)
