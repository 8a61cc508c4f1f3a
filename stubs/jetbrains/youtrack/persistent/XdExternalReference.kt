// Stand-in for the host's external references under their older names: the integration is the reference's configuration.
package jetbrains.youtrack.persistent

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType

typealias XdExternalReference = jetbrains.youtrack.scripts.persistent.XdExternalReference

/** A reference of an issue or article, which also keeps the visible id. */
class XdExternalProjectDocumentReference(entity: Entity) : XdExternalReference(entity) {
    companion object : XdNaturalEntityType<XdExternalProjectDocumentReference>()
}
