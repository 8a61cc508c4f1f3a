/*
 * Finds the stored issue attachment whose external ID matches the import attachment's ID; null
 * means none exists.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.persistent.XdIssueAttachment
import jetbrains.youtrack.scripts.persistent.findByExternalId

object ImportFinderXdIssueAttachment {
    fun findAttachment(value: Attachment): XdIssueAttachment? {
        return XdIssueAttachment.findByExternalId(value.id)
    }
}
