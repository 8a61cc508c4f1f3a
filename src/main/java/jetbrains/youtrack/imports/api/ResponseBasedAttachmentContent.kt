/*
 * Wraps a ClientWrapper HTTP response as attachment content, exposing the body as a stream and
 * building metadata from the response entity.
 */
package jetbrains.youtrack.imports.api

import java.io.InputStream
import java.nio.charset.StandardCharsets

import jetbrains.youtrack.scripts.http.ClientWrapper

open class ResponseBasedAttachmentContent(val response: ClientWrapper.Request.ConventionalResponse) : AttachmentContentWithMetadata {
    /**
     * Throws NullPointerException when the response has no stream.
     */
    override val data: InputStream
        get() = response.responseAsStream!!

    /**
     * Builds new metadata on each read; the content type may be null, and a missing encoding falls
     * back to the UTF-8 name.
     */
    override val metadata: AttachmentMetaData?
        get() = AttachmentMetaData(response.entity?.contentType?.value, response.entity?.contentEncoding?.value ?: StandardCharsets.UTF_8.name())

    override fun toString(): String {
        return "ResponseBasedAttachmentContent(response=$response)"
    }


}
