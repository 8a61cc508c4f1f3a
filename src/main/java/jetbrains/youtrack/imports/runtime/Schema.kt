/*
 * Caches imported projects, links, users, projects and bundle elements, and indexes each project's
 * custom fields for lookup during an import. storeField registers a field under its external id
 * and adds its lowercased external name and lowercased prototype presentation as keys pointing to
 * that id. The find methods turn a name into the id and the id into the field, so names match
 * case-insensitively while ids match exactly. Every lookup returns null until storeField has run
 * for a field of that project.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Project

class Schema {
    val projects = mutableMapOf<String, Project>()
    val linksCache = LinksCache()
    val usersCache = UsersCache()
    val projectsCache = ProjectsCache()
    val bundleElementsCache = BundleElementsCache()

    data class ProjectFieldCache(
        val fields: MutableMap<String, XdProjectCustomField> = mutableMapOf(),
        val externalFieldNameToId: MutableMap<String, String> = mutableMapOf(),
        val internalFieldNameToId: MutableMap<String, String> = mutableMapOf()
    )

    /**
     * Filled only by storeField, which creates a project's entry on first use.
     */
    private val fieldsCache: MutableMap<XdProject, ProjectFieldCache> = mutableMapOf()

    fun findFieldByExternalName(project: XdProject, externalName: String): XdProjectCustomField? {
        val cache = fieldsCache[project] ?: return null
        // Example: after storing a field under the external name "Priority", both "priority" and
        // "PRIORITY" resolve to its id here.
        val id = cache.externalFieldNameToId[externalName.lowercase()] ?: return null
        return cache.fields[id]
    }

    fun findFieldByInternalName(project: XdProject, internalName: String): XdProjectCustomField? {
        val cache = fieldsCache[project] ?: return null
        val id = cache.internalFieldNameToId[internalName.lowercase()] ?: return null
        return cache.fields[id]
    }

    fun findFieldByExternalId(project: XdProject, externalId: String): XdProjectCustomField? {
        val cache = fieldsCache[project] ?: return null
        return cache.fields[externalId]
    }

    fun storeField(externalId: String, externalName: String, field: XdProjectCustomField) {
        val cache = fieldsCache.getOrPut(field.project) { ProjectFieldCache() }
        cache.fields[externalId] = field
        cache.externalFieldNameToId[externalName.lowercase()] = externalId
        // If two fields share a presentation, the later call takes the name, but the earlier one
        // stays reachable by id.
        cache.internalFieldNameToId[field.prototype.presentation.lowercase()] = externalId
    }


    companion object {
        const val CTX_KEY = "\$fieldSchema\$"
    }
}
