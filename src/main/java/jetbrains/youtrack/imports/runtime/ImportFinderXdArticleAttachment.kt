/*
 * Looks up the stored article attachment whose external ID equals the import attachment's ID,
 * returning null when none exists.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.article.persistent.XdArticleAttachment
import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.scripts.persistent.findByExternalId

object ImportFinderXdArticleAttachment {
    fun findAttachment(value: Attachment): XdArticleAttachment? {
        return XdArticleAttachment.findByExternalId(value.id)
    }
}
