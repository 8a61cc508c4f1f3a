/*
 * Persistent enum of import entity kinds with an ISSUE and an ARTICLE entry, plus a mapping from
 * the runtime DocType to the matching entry.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.TransientStoreContainer
import jetbrains.youtrack.imports.runtime.DocType
import kotlinx.dnq.XdEnumEntity
import kotlinx.dnq.XdEnumEntityType

class XdImportEntityType(entity: Entity) : XdEnumEntity(entity) {
    companion object : XdEnumEntityType<XdImportEntityType>("ImportEntityType", TransientStoreContainer) {
        val ISSUE by enumField {

        }
        val ARTICLE by enumField {

        }

        /**
         * This when is used as a value, so it must cover every DocType; a new DocType constant
         * won't compile until it gets a branch here.
         */
        fun toXdType(docType: DocType) = when (docType) {
            DocType.ISSUE -> ISSUE
            DocType.ARTICLE -> ARTICLE
        }
    }
}
