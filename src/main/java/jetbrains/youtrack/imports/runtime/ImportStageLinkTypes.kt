/*
 * Imports issue link types from the client, mapping each one to a YouTrack link prototype through
 * a single binder inside one transaction.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.core.transactional

object ImportStageLinkTypes : ImportStage {
    override val name: String
        get() {
            return "Import issue link types"
        }

    override fun execute() {
        // A null list from the client counts as no link types, so the stage then binds nothing.
        val linkTypes = client.linkTypes ?: emptyList()

        val binder = ImportBinderXdIssueLinkPrototype()
        transactional {
            for (linkType in linkTypes) {
                val ytLinkType = binder.findOrCreateXdEntity(linkType)
                // The lambda builds the external-versus-internal name pairing only when debug
                // logging is on.
                importPersistenceLogger.debug {
                    val externalInfo = "${linkType.name}(${linkType.sourceToTarget}/${linkType.targetToSource})"
                    val internalInfo = "${ytLinkType.name}(${ytLinkType.sourceToTarget}/${ytLinkType.targetToSource})"
                    "Associated link type {importedId: ${linkType.id}}: $externalInfo ~ $internalInfo"
                }
            }
        }
    }
}
