/*
 * Plain holder for attachment bytes and optional metadata.
 */
package jetbrains.youtrack.imports.api

import java.io.InputStream

open class AttachmentContentWithMetadataImpl(override val data: InputStream, override val metadata: AttachmentMetaData? = null) : AttachmentContentWithMetadata {
    override fun toString(): String {
        // The stream is left out, so printing the object never reads it.
        return "AttachmentContentWithMetadata(metadata=$metadata)"
    }
}
