/*
 * Holds issue link prototypes in five separate maps, each keyed by a different string such as
 * foreign id, type name or link name.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.persistent.XdIssueLinkPrototype

/**
 * Each map defaults to its own LinkedHashMap, so iteration follows insertion order, and data-class
 * equality compares all five maps.
 */
data class LinksCache(
    val byForeignId: MutableMap<String, XdIssueLinkPrototype> = LinkedHashMap(),
    val byTypeName: MutableMap<String, XdIssueLinkPrototype> = LinkedHashMap(),
    val byLinkName: MutableMap<String, XdIssueLinkPrototype> = LinkedHashMap(),
    val byForeignTargetToSourceName: MutableMap<String, XdIssueLinkPrototype> = LinkedHashMap(),
    val byForeignSourceToTargetName: MutableMap<String, XdIssueLinkPrototype> = LinkedHashMap()
)
