/*
 * Turns script-supplied link objects into LinkValue records, then keeps each as a LinkInfo (type
 * name, direction, other end) once processValues runs. That stored list feeds two outputs.
 * setValuesToDocument writes one link stub per entry onto the issue's import snapshot for the
 * current import cycle. asEventHandlers turns it into link-removal and link-addition events.
 * processValues must run before either of them, because reading the lateinit list before that
 * throws.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.LinkType
import jetbrains.youtrack.imports.api.LinkValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.persistence.XdIssueImportSnapshot
import jetbrains.youtrack.imports.persistence.XdIssueLinkImportStub
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.StubIssueLinkEventHandler
import jetbrains.youtrack.imports.runtime.importCycle
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.imports.runtime.references.linkStubs
import jetbrains.youtrack.imports.runtime.toDirectedLink
import jetbrains.youtrack.scripts.persistent.getCurrentConfiguration
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import org.graalvm.polyglot.Value

class LinksHandler : FieldHandler<LinkValue>("links") {

  override fun transformFromJs(no: Any, path: String): LinkValue {
    val linkObject = no as Value
    // The target may be a plain string or a nested object, and any other type fails the lookup.
    val target = linkObject.getRequiredProperty("$path.target", "string|object", String::class.java, Value::class.java)
    val linkTypeObject = no.getProperty("$path.linkType", "object", Value::class.java)
    // The link type is optional, so it stays null when the script omits linkType.
    val linkType = linkTypeObject?.toLinkType("$path.linkType")
    val linkName = linkObject.requiredString("$path.linkName")

    return when (target) {
      is String -> LinkValue(linkName, DocumentInfo(target, target), linkType)
      is Value -> LinkValue(linkName, target.toDocumentInfo("$path.target"), linkType)
      else -> throw IllegalStateException("Object of unknown type returned from $path.target")
    }
  }

  /**
   * This field is set only by processValues and shared by the other overrides, including those of
   * another instance passed as addedValuesHandler.
   */
  private lateinit var linkedIssues: Iterable<LinkInfo>

  override fun processValues(values: Iterable<LinkValue>, project: XdProject) {
    linkedIssues = values.map { value ->
      val directedLink = toDirectedLink(value)
      LinkInfo(directedLink.type.name, directedLink.outbound, value.target)
    }
  }

  override fun setValuesToDocument(fieldHr: String,
                                   document: XdProjectDocument,
                                   isDocumentNew: Boolean) {
    // The document must be an XdIssue, otherwise the cast throws. An issue without an external id
    // in the current configuration is rejected, because the snapshot is keyed by it.
    val externalId : String = (document as XdIssue).getExternalId(getCurrentConfiguration())
      ?: throw IllegalArgumentException("Can not set values from ${fieldHr}: ${document.idReadable} has no external id")
    // An existing snapshot for this cycle and external id is reused, so stubs from repeated calls
    // build up on the same snapshot.
    val snapshot = XdIssueImportSnapshot.findByExternalIdOrNew(importCycle, externalId).also { it.container = document }
    if (linkedIssues.isNotEmpty()) {
      linkedIssues.forEach { linkInfo ->
        val stub: XdIssueLinkImportStub = XdIssueLinkImportStub.new {
          this.linkTypeName = linkInfo.typeName
          this.outward = linkInfo.outbound
          // Only the other end's id is stored; the linked issue itself is not looked up here.
          this.externalLinkedContainerId = linkInfo.otherEnd.id
        }
        snapshot.linkStubs.add(stub)
      }
    }
  }

  override fun asEventHandlers(path: String,
                               document: XdProjectDocument,
                               author: User?,
                               timestamp: Long,
                               addedValuesHandler: FieldHandler<*>): List<EventHandler> {
    val eventHandlers = mutableListOf<EventHandler>()
    // This handler's links are reported as removed, and the links of addedValuesHandler as added,
    // with removals placed first in the list.
    linkedIssues.forEach { linkedIssue ->
      eventHandlers.add(StubIssueLinkEventHandler(path, timestamp, author,
        eventTarget = document, linkType = linkedIssue.typeName, outbound = linkedIssue.outbound,
        removed = true, externalLinkedContainerId = linkedIssue.otherEnd.id))
    }
    (addedValuesHandler as LinksHandler).linkedIssues.forEach { addedLinkedIssue ->
      eventHandlers.add(StubIssueLinkEventHandler(path, timestamp, author,
        eventTarget = document, linkType = addedLinkedIssue.typeName, outbound = addedLinkedIssue.outbound,
        removed = false, externalLinkedContainerId = addedLinkedIssue.otherEnd.id))
    }
    return eventHandlers
  }

  data class LinkInfo(val typeName: String, val outbound: Boolean, val otherEnd: DocumentInfo)

  companion object {
    fun Value.toLinkType(where:String): LinkType {
      val name = requiredString("$where.{Link type}.name")
      val hr = "$$where.{Link type with name '$name'}"
      // If no id is given, the link type name serves as its id, e.g. name "Duplicate" gives linkId
      // "Duplicate".
      val linkId = id(hr) ?: name
      return LinkType(
        linkId, name,
        requiredString("${hr}.sourceToTarget"),
        requiredString("${hr}.targetToSource"))
    }
  }
}
