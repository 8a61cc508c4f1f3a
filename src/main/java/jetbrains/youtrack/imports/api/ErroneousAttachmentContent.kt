/*
 * Stands for a failed attachment fetch, keeping the exception and code, either possibly null.
 */
package jetbrains.youtrack.imports.api

import java.io.InputStream

/**
 * Implementation of [AttachmentContentWithMetadata] with failed data.
 */
open class ErroneousAttachmentContent(val exception: Exception?, val code: Int?) : AttachmentContentWithMetadata {
    /**
     * Reading data always throws NotImplementedError, so callers must detect this type before
     * reading content.
     */
    override val data: InputStream get() {
        throw NotImplementedError("no data for error response")
    }

    override val metadata: AttachmentMetaData? get() {
        return null
    }

    override fun toString(): String {
        return "ErroneousAttachmentContent(ex=$exception,code=$code)"
    }
}
