/*
 * Wraps a named link to another document as a field value whose type is always LINK.
 */
package jetbrains.youtrack.imports.api

class DocumentLink(val linkName: String, val target: DocumentInfo) : FieldValue {
  override val type: FieldType
    get() = FieldType.LINK

  override fun toString(): String {
    return "DocumentLink(linkName='$linkName', target='$target', type=$type)"
  }

}
