package jetbrains.youtrack.imports.api

/**
 * A link of the document to the target document, named as seen from this end; the link type is
 * given when the source declares it with the link.
 */
open class LinkValue(val linkName: String, val target: DocumentInfo, val linkType: LinkType? = null) : FieldValue {
    /**
     * Always LINK, whatever linkType says. linkType is a separate, optional detail.
     */
    override val type = FieldType.LINK

    override fun toString(): String {
        return "LinkValue(linkName=$linkName, target=$target, linkType=$linkType, type=$type)"
    }
}
