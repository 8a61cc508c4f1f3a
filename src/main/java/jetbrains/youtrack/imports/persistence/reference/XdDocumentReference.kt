/*
 * Abstract base for references found in imported text. Each one ties a source text container to a
 * linked document id and a plugin configuration. Subclasses supply the concrete source link and
 * how the id becomes a reference string.
 */
package jetbrains.youtrack.imports.persistence.reference

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.core.persistent.XdTextContainer
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdRequiredStringProp
import kotlinx.dnq.xdStringProp

abstract class XdDocumentReference(entity: Entity) : XdEntity(entity) {
    /**
     * XdArticleReference computes this and returns null when no matching article exists.
     */
    abstract val reference: String?
    abstract val sourceDocument: XdTextContainer
    /**
     * CASCADE: deleting the plugin configuration also deletes its references.
     */
    var integration: XdPluginConfiguration by xdLink1(XdPluginConfiguration, onTargetDelete = OnDeletePolicy.CASCADE)
    /**
     * This and refToReplace are required, so DNQ rejects a save that leaves either unset.
     */
    var linkedDocumentId: String by xdRequiredStringProp()
    var refToReplace: String by xdRequiredStringProp()
    /**
     * Nullable and optional, unlike the two required strings above.
     */
    var link: String? by xdStringProp()

    companion object : XdNaturalEntityType<XdDocumentReference>(storeContainer = TransientStoreContainer)
}
