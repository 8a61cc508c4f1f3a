/*
 * Matches the link types of a foreign tracker to issue link prototypes during an import and
 * records the matches in the shared linksCache maps. processLinkTypes first indexes every existing
 * prototype by id, type name and direction names. For each foreign type it then reuses a prototype
 * whose names fit or creates a new one, and indexes that prototype by the foreign direction names.
 * toDirectedLink reads these maps afterwards to turn a foreign link name into a prototype plus a
 * direction. For a name it has never seen, it creates a new prototype.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.keyword.predefinedFieldService
import jetbrains.youtrack.core.legacy.transactional
import jetbrains.youtrack.imports.api.LinkType
import jetbrains.youtrack.imports.misc.findUniqueName
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.persistence.externalId
import jetbrains.youtrack.persistent.XdIssueLinkPrototype
import kotlinx.dnq.query.asSequence

val linksCache get() = schema.linksCache

private fun unfbd(foreignLink: String) = unforbid(foreignLink.toLowerCase(), ":")

private fun createYtLinkType(foreignLinkType: LinkType): XdIssueLinkPrototype {
    // Candidates are lowercased, so they are checked against the lowercase keys the cache maps
    // use.
    fun findUniqueLinkName(name: String, cache: Map<String, XdIssueLinkPrototype>) =
            findUniqueName(name.toLowerCase()) { cache[it] === null }

    val prototype = XdIssueLinkPrototype.new {
        name = findUniqueLinkName(unforbid(foreignLinkType.name), linksCache.byTypeName).capitalize()
    }

    // Registering the type name at once means a later creation in the same run must pick a
    // different name.
    linksCache.byTypeName[prototype.name!!.toLowerCase()] = prototype

    fun findAndSetUniqueLinkName(foreignLink: String, linkDirectionSetter: (String) -> Unit) {
        // A direction name that isPredefinedFieldName accepts gets " (Imported)" appended before
        // the uniqueness check. The stored name stays lowercase.
        val name = findUniqueLinkName(unfbd(foreignLink).let { it.takeIf { !predefinedFieldService.isPredefinedFieldName(it) } ?: "$it (Imported)" }, linksCache.byLinkName)
        linkDirectionSetter(name)
        // The outward name is cached before the inward one is chosen, so the two direction names
        // of a directed type always differ.
        linksCache.byLinkName[name] = prototype
    }

    findAndSetUniqueLinkName(foreignLinkType.sourceToTarget) {
        prototype.sourceToTarget = it
    }
    // Differing names make the type directed with its own unique inward name; names equal apart
    // from case leave it undirected with both directions sharing one name.
    if (!foreignLinkType.targetToSource.equals(foreignLinkType.sourceToTarget, ignoreCase = true)) {
        prototype.directed = true
        findAndSetUniqueLinkName(foreignLinkType.targetToSource) {
            prototype.targetToSource = it
        }
    } else {
        prototype.targetToSource = prototype.sourceToTarget
    }

    return prototype
}

fun processLinkTypes() {
    // A null list is treated as empty, and existing prototypes are still indexed.
    val foreignLinkTypes = client.linkTypes ?: emptyList()

    // A prototype fits only when its stored names exactly equal the lowercased foreign names. For
    // an undirected foreign type, the prototype must also be undirected, and only the outward name
    // is compared.
    fun isSuitableLinkNames(ytLinkType: XdIssueLinkPrototype, foreignLinkType: LinkType): Boolean {
        val foreignUndirected = foreignLinkType.sourceToTarget.toLowerCase() == foreignLinkType.targetToSource.toLowerCase()

        return if (foreignUndirected) {
            !ytLinkType.directed && ytLinkType.sourceToTarget == foreignLinkType.sourceToTarget.toLowerCase()
        } else {
            ytLinkType.sourceToTarget == foreignLinkType.sourceToTarget.toLowerCase() && ytLinkType.targetToSource == foreignLinkType.targetToSource.toLowerCase()
        }
    }

    transactional {
        // Every name and localized name is indexed in lowercase. When two prototypes share a key,
        // the one indexed later replaces the earlier one.
        fun addLinkPrototypeToMaps(prototype: XdIssueLinkPrototype) {
            prototype.externalId?.let {
                linksCache.byForeignId[it] = prototype
            }

            linksCache.byTypeName[prototype.name!!.toLowerCase()] = prototype
            prototype.localizedName?.let {
                linksCache.byTypeName[it.toLowerCase()] = prototype
            }

            linksCache.byLinkName[prototype.sourceToTarget!!.toLowerCase()] = prototype
            prototype.localizedSourceToTarget?.let {
                linksCache.byLinkName[it.toLowerCase()] = prototype
            }
            prototype.targetToSource?.let {
                linksCache.byLinkName[it.toLowerCase()] = prototype
            }
            prototype.localizedTargetToSource?.let {
                linksCache.byLinkName[it.toLowerCase()] = prototype
            }
        }

        // Existing prototypes are indexed before any matching, so reuse and name uniqueness take
        // them into account.
        XdIssueLinkPrototype.all().asSequence().forEach { addLinkPrototypeToMaps(it) }

        // A prototype tagged with this foreign id by an earlier import is preferred. Otherwise a
        // prototype with the same type name is used, but only if it has no foreign id. Either one
        // is replaced by a new prototype when its direction names don't fit.
        foreignLinkTypes.forEach { foreignLinkType ->
            val existingLinkType = linksCache.byForeignId[foreignLinkType.id] ?: linksCache.byTypeName[foreignLinkType.name.toLowerCase()]?.takeIf { it.externalId === null }
            val ytLinkType = existingLinkType?.takeIf { isSuitableLinkNames(it, foreignLinkType) } ?: createYtLinkType(foreignLinkType)

            // Tagging a reused prototype too lets a later import find it through byForeignId.
            ytLinkType.externalId = foreignLinkType.id

            linksCache.byForeignId[foreignLinkType.id] = ytLinkType
            // For an undirected foreign type, both maps receive the same key.
            linksCache.byForeignSourceToTargetName[foreignLinkType.sourceToTarget.toLowerCase()] = ytLinkType
            linksCache.byForeignTargetToSourceName[foreignLinkType.targetToSource.toLowerCase()] = ytLinkType

            logger.info("Associated link type {importedId: ${foreignLinkType.id}}: ${"${foreignLinkType.name}(${foreignLinkType.sourceToTarget}/${foreignLinkType.targetToSource})"} ~ ${"${ytLinkType.name}(${ytLinkType.sourceToTarget}/${ytLinkType.targetToSource})"}")
        }

        logger.info("Imported issue link types")
    }
}

/**
 * Lookup order is the foreign outward names, then the foreign inward names, then any known
 * prototype name. true marks the outward direction.
 */
fun toDirectedLink(foreignLinkName: String): DirectedLink {
    val lowerCase = foreignLinkName.toLowerCase()
    linksCache.byForeignSourceToTargetName[lowerCase]?.let {
        return DirectedLink(it, true)
    }

    linksCache.byForeignTargetToSourceName[lowerCase]?.let {
        return DirectedLink(it, false)
    }

    // A name known only from an existing prototype is outward when it equals its sourceToTarget
    // or the localized one, ignoring case, otherwise inward.
    linksCache.byLinkName[lowerCase]?.let {
        return DirectedLink(it, it.sourceToTarget?.toLowerCase() == lowerCase || it.localizedSourceToTarget?.toLowerCase() == lowerCase)
    }

    // An unknown name becomes the id, name and both directions of an undirected type. Caching it
    // under all three keys makes the next call with this name return at the first lookup.
    val generatedLinkType = LinkType(foreignLinkName, foreignLinkName, foreignLinkName, foreignLinkName).let {
        val newYtLinkType = createYtLinkType(it)

        linksCache.byForeignId[foreignLinkName] = newYtLinkType
        linksCache.byForeignSourceToTargetName[lowerCase] = newYtLinkType
        linksCache.byForeignTargetToSourceName[lowerCase] = newYtLinkType

        return@let newYtLinkType
    }

    return DirectedLink(generatedLinkType, true)
}
