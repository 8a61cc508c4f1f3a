/*
 * Stores an issue link by link type name, direction flag and the other issue's external id, rather
 * than by an entity reference.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

class XdIssueLinkImportStub(entity: Entity) : XdEntity(entity) {

    var linkTypeName: String by xdRequiredStringProp()

    /**
     * An unset value reads as false.
     */
    var outward: Boolean by xdBooleanProp()

    var externalLinkedContainerId: String by xdRequiredStringProp()

    companion object : XdNaturalEntityType<XdIssueLinkImportStub>("IssueLinkImportStub", TransientStoreContainer)
}
