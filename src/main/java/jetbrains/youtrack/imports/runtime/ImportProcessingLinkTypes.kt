/*
 * Resolves an imported link value to a persistent link prototype plus a direction flag. It looks
 * up the lower-cased link name in the shared links cache by outward name, then inward name, then
 * prototype name. If none of these match, it creates a new prototype.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.LinkType
import jetbrains.youtrack.imports.api.LinkValue
import jetbrains.youtrack.persistent.XdIssueLinkPrototype

val linksCache: LinksCache
  get() = schema.linksCache

fun toDirectedLink(linkValue: LinkValue): DirectedLink {
  // A link type declared on the value is bound before any lookup.
  linkValue.linkType?.let {
    ImportBinderXdIssueLinkPrototype().findOrCreateXdEntity(it)
  }

  val externalLinkName = linkValue.linkName.lowercase()
  // check link by source-target name
  linksCache.byForeignSourceToTargetName[externalLinkName]?.let { outward: XdIssueLinkPrototype ->
    return DirectedLink(outward, true)
  }
  linksCache.byForeignTargetToSourceName[externalLinkName]?.let { inward: XdIssueLinkPrototype ->
    return DirectedLink(inward, false)
  }

  // check link by name
  linksCache.byLinkName[externalLinkName]?.let { prototype: XdIssueLinkPrototype ->
    return DirectedLink(prototype, prototype.sourceToTarget.lowercase() == externalLinkName ||
        prototype.localizedSourceToTarget?.lowercase() == externalLinkName)
  }

  // The created type uses the name for both directions, so it is returned as outward.
  val xdLinkType = ImportBinderXdIssueLinkPrototype().findOrCreateXdEntity(LinkType(
      id = externalLinkName, name = externalLinkName,
      sourceToTarget = externalLinkName, targetToSource = externalLinkName))
  return DirectedLink(xdLinkType, true)
}
