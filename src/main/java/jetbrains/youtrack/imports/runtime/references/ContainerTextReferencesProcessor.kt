/*
 * Rewrites the markup text of imported documents, replacing each recorded placeholder with its
 * resolved reference or link, then deleting the record. processReferences reads the cycle's event
 * mode in a transaction, then runs the work under that mode in a new transient-store transaction.
 * Records are selected by the cycle's plugin configuration and handled in batches, with progress
 * logged at debug level.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.teamsys.dnq.runtime.util.DnqUtils
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.event.processByMode
import jetbrains.youtrack.imports.persistence.XdImportCycle
import jetbrains.youtrack.imports.persistence.reference.XdDocumentReference
import jetbrains.youtrack.imports.runtime.importLogger
import jetbrains.youtrack.refactoring.processInBatchesReducingSequence
import jetbrains.youtrack.scripts.persistent.XdPluginConfiguration
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

object ContainerTextReferencesProcessor : ImportReferencesProcessor {

    override val processName = "Text fields references"

    override fun isDisabled(cycle: XdImportCycle) = false

    override fun processReferences(cycle: XdImportCycle) {
        processByMode(transactional {
            cycle.realEventsMode
        }) {
            DnqUtils.getTransientStore().transactional(isNew = true) {
                processDocumentRefs(cycle.pluginConfiguration)
            }
        }
    }

    private fun process(documentReference: XdDocumentReference) {
        val textContainer = documentReference.sourceDocument
        // Reference is preferred over link; when both are null the text stays unchanged, yet the
        // record is still deleted afterwards.
        val reference = documentReference.reference ?: documentReference.link ?: return
        // Replaces every case-sensitive occurrence; null markup stays null.
        textContainer.markupText = textContainer.markupText?.replace(documentReference.refToReplace, reference, ignoreCase = false)
    }

    private fun processDocumentRefs(configuration: XdPluginConfiguration) {
        XdDocumentReference.query(XdDocumentReference::integration eq configuration).processInBatchesReducingSequence(onProcessed = { processed ->
            importLogger.debug { "${debugInfo}: processed $processed containers" }
        }) {
            process(it)
            // Deleting after processing drops the record from the query it came from.
            it.delete()
        }
    }
}
