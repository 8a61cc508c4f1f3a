package jetbrains.youtrack.imports.api

/**
 * What the source tells of an attachment's content; either part may be unknown.
 */
data class AttachmentMetaData(val mimeType: String?, val charset: String?)
