/*
 * Maps an imported link type to an XdIssueLinkPrototype by reusing a stored one where it fits, or
 * by creating a new one. findOrCreateXdEntity tries four steps in order: the external id, the
 * exact lowercased type name, mangled variants of that name, and finally a new entity with unique
 * names. All lookups read the shared linksCache. The cache is filled from every stored prototype
 * on first use and is updated after each match or creation, so later calls see earlier results.
 * Each returned entity gets the external id, so importing the same id again succeeds at the first
 * step.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.imports.api.LinkType
import jetbrains.youtrack.imports.misc.buildAllowedMangledNames
import jetbrains.youtrack.imports.misc.findUniqueName
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import jetbrains.youtrack.scripts.persistent.getExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import kotlinx.dnq.query.asSequence

class ImportBinderXdIssueLinkPrototype : ImportBinder<LinkType, XdIssueLinkPrototype> {
    override fun findOrCreateXdEntity(value: LinkType): XdIssueLinkPrototype {
        // Every lookup below reads only the cache, so it has to be filled before any of them runs.
        fillCacheIfEmpty()

        findByExternalId(value)?.let { return it }

        // A stored type is claimed here: it gets the external id, which keeps findByName and
        // findByMangledName from handing it to a different external type later.
        findByName(value)?.let { xdLinkType ->
            xdLinkType.setExternalId(value.id)
            addToCacheByExternal(xdLinkType, value)
            return xdLinkType
        }

        findByMangledName(value)?.let { xdLinkType ->
            xdLinkType.setExternalId(value.id)
            addToCacheByExternal(xdLinkType, value)
            return xdLinkType
        }

        // The internal names go into the cache as well, so later unique-name checks avoid the
        // names generated here.
        return createNewXdLinkType(value).also {
            it.setExternalId(value.id)
            addToCacheByInternal(it)
            addToCacheByExternal(it, value)
        }
    }

    private fun fillCacheIfEmpty() {
        // Emptiness of byTypeName is the only sign that the cache is filled. The scan therefore
        // runs again only while no type name has been cached.
        if (linksCache.byTypeName.isEmpty()) {
            XdIssueLinkPrototype.all().asSequence().forEach { xdType ->
                val externalId = xdType.getExternalId()
                // Prototypes without an external id are indexed only by name. That keeps them open
                // to the name and mangled-name matching.
                if (externalId != null) {
                    linksCache.byForeignId.put(externalId, xdType)
                }
                addToCacheByInternal(xdType)
            }
        }
    }

    private fun findByExternalId(value: LinkType) =
        linksCache.byForeignId[value.id]

    private fun findByName(value: LinkType): XdIssueLinkPrototype? {
        // Cache keys are lowercased, so the type name is matched without regard to case.
        val externalName = value.name.lowercase()
        val xdLinkType = linksCache.byTypeName[externalName]
        // make sure that name is taken from YouTrack and is the same
        if (xdLinkType != null && xdLinkType.getExternalId() == null) {
            return xdLinkType.takeIf { isSuitableLinkNames(value, it) }
        }
        return null
    }

    private fun findByMangledName(value: LinkType): XdIssueLinkPrototype? {
        // The mangled candidates are tried in list order, and the first suitable unbound type
        // wins.
        val mangledLinkTypeNames: List<String> = buildMangledLinkTypeNames(value)
        val outwardName: String = value.sourceToTarget.lowercase()
        val inwardName: String = value.targetToSource.lowercase()
        val outwardAllowedNames: Set<String> = buildMangledLinkNames(outwardName).toSet()
        val inwardAllowedNames: Set<String> = buildMangledLinkNames(inwardName).toSet()
        // Link names that are equal after lowercasing make the external type undirected.
        val undirected: Boolean = outwardName == inwardName
        mangledLinkTypeNames.forEach { mangledTypeName ->
            val xdLinkType = linksCache.byTypeName[mangledTypeName] ?: return@forEach
            if (xdLinkType.getExternalId() != null) return@forEach
            if (isSuitableMangledLinkNames(xdLinkType, undirected, outwardAllowedNames, inwardAllowedNames)) {
                return xdLinkType
            }
        }
        return null
    }

    private fun addToCacheByInternal(xdType: XdIssueLinkPrototype) {
        // The name and the localized name both map to the same entity. A later entity with the
        // same lowercased key overwrites the earlier entry.
        linksCache.byTypeName += xdType.name.lowercase() to xdType
        val localizedName = xdType.localizedName
        if (localizedName != null) linksCache.byTypeName += localizedName.lowercase() to xdType

        linksCache.byLinkName += xdType.sourceToTarget.lowercase() to xdType
        val targetToSource = xdType.targetToSource
        if (targetToSource != null) linksCache.byLinkName += targetToSource.lowercase() to xdType
        val localizedSourceToTarget = xdType.localizedSourceToTarget
        if (localizedSourceToTarget != null) {
            linksCache.byLinkName += localizedSourceToTarget.lowercase() to xdType
        }
        val localizedTargetToSource = xdType.localizedTargetToSource
        if (localizedTargetToSource != null) {
            linksCache.byLinkName += localizedTargetToSource.lowercase() to xdType
        }
    }

    private fun addToCacheByExternal(xdType: XdIssueLinkPrototype, value: LinkType) {
        // Keys come from the external type's id and its lowercased link names, not from the stored
        // names.
        linksCache.byForeignId += value.id to xdType
        linksCache.byForeignSourceToTargetName += value.sourceToTarget.lowercase() to xdType
        linksCache.byForeignTargetToSourceName += value.targetToSource.lowercase() to xdType
    }

    private fun isSuitableLinkNames(linkType: LinkType, xdLinkType: XdIssueLinkPrototype): Boolean {
        val externalSourceToTarget = linkType.sourceToTarget.lowercase()
        val externalTargetToSource = linkType.targetToSource.lowercase()
        val externalUndirected = externalSourceToTarget == externalTargetToSource
        // An undirected external type needs a non-directed entity with the same outward name. A
        // directed one needs both names to be equal.
        return if (externalUndirected) {
            xdLinkType.sourceToTarget == externalSourceToTarget && !xdLinkType.directed
        } else {
            xdLinkType.sourceToTarget == externalSourceToTarget && xdLinkType.targetToSource == externalTargetToSource
        }
    }

    private fun isSuitableMangledLinkNames(
        xdLinkType: XdIssueLinkPrototype,
        undirected: Boolean,
        outwardAllowedNames: Set<String>,
        inwardAllowedNames: Set<String>
    ): Boolean {
        return if (undirected) {
            !xdLinkType.directed && xdLinkType.sourceToTarget in outwardAllowedNames
        } else {
            // A directed match needs both stored names to fall within their allowed mangled sets.
            xdLinkType.directed && with(xdLinkType) { sourceToTarget in outwardAllowedNames && targetToSource in inwardAllowedNames }
        }
    }

    private fun findUniqueLowerCaseLinkTypeName(typeName: String): String {
        val seedLinkTypeName = unforbid(typeName.lowercase())
        // The predicate rejects any name already taken by a cached type.
        return findUniqueName(seedLinkTypeName, localizer.localizedMsg("Links.link_type")) { name ->
            name !in linksCache.byTypeName
        }
    }

    private fun buildMangledLinkTypeNames(type: LinkType): List<String> {
        return buildAllowedMangledNames(unforbid(type.name.lowercase()))
    }

    private fun findUniqueLowerCaseLinkName(linkName: String): String {
        val seedLinkName = unforbid(linkName.lowercase(), ":")
        return findUniqueName(seedLinkName, localizer.localizedMsg("Links.link")) { name ->
            name !in linksCache.byLinkName && !predefinedFieldService.isPredefinedFieldName(name)
        }
    }

    private fun buildMangledLinkNames(linkName: String): List<String> {
        return buildAllowedMangledNames(unforbid(linkName.lowercase(), ":"))
    }

    private fun createNewXdLinkType(value: LinkType): XdIssueLinkPrototype {
        return XdIssueLinkPrototype.new {
            // The unique name is lowercase, and only its first character is titlecased, so
            // "depends" becomes "Depends".
            this.name = findUniqueLowerCaseLinkTypeName(value.name).replaceFirstChar { it.titlecase() }
            // Names that differ only in case produce an undirected type, as findByMangledName and
            // isSuitableLinkNames see them.
            if (!value.targetToSource.equals(value.sourceToTarget, ignoreCase = true)) {
                this.directed = true
                val sourceToTarget = findUniqueLowerCaseLinkName(value.sourceToTarget)
                // The outward name is cached before the inward one is generated. The inward
                // uniqueness check then already sees it, so the two names cannot come out equal.
                linksCache.byLinkName += sourceToTarget to this
                this.sourceToTarget = sourceToTarget
                this.targetToSource = findUniqueLowerCaseLinkName(value.targetToSource)
            } else {
                this.sourceToTarget = findUniqueLowerCaseLinkName(value.sourceToTarget)
                // An undirected type shares one name for both directions.
                this.targetToSource = this.sourceToTarget
            }
        }
    }
}
