/*
 * Bundles an attachment file with its size and optional metadata.
 */
package jetbrains.youtrack.imports.runtime.handlers

import java.io.File
import jetbrains.youtrack.imports.api.AttachmentMetaData

internal data class AttachmentData(val file: File, val size: Long, val metaData: AttachmentMetaData?)
