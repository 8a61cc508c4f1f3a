@file:JvmName("ImportStageReferencesKt")

package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.runtime.references.ArticleParentEventsReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.ArticleParentReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.ContainerTextReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.ImportReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.IssueLinkEventsReferencesProcessor
import jetbrains.youtrack.imports.runtime.references.IssueLinkReferencesProcessor

/**
 * Order matters: processors run in exactly this sequence, so the plain reference processors
 * precede their event counterparts and container text is resolved first. Reordering changes which
 * references exist when later processors run.
 */
internal val referencesProcessor: List<ImportReferencesProcessor> = listOf(
    ContainerTextReferencesProcessor,
    IssueLinkReferencesProcessor,
    IssueLinkEventsReferencesProcessor,
    ArticleParentReferencesProcessor,
    ArticleParentEventsReferencesProcessor
)
