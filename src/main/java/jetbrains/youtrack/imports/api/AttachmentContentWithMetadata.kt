/*
 * Pairs an attachment's byte stream with optional metadata, as returned by
 * Client.getAttachmentContent.
 */
package jetbrains.youtrack.imports.api

import java.io.InputStream

interface AttachmentContentWithMetadata {
    val data: InputStream
    val metadata: AttachmentMetaData?
}
