/*
 * Field value linking to another document by its type and id, carrying refToReplace and an
 * optional link, with type always REFERENCE.
 */
package jetbrains.youtrack.imports.api

data class Reference(val documentType: String, val linkedDocumentId: String, val refToReplace: String, val link: String?) : FieldValue {
    override val type: FieldType
        get() = FieldType.REFERENCE

    /**
     * The link is left out of this string.
     */
    override fun toString(): String {
        return "Reference(documentType=$documentType,linkedDocumentId=$linkedDocumentId,refToReplace=$refToReplace)"
    }
}
