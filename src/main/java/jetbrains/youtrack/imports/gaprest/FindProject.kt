/*
 * Suggests an existing project for an external one, either by bound external id or by key, and
 * skips removed projects.
 */
package jetbrains.youtrack.imports.gaprest

import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.misc.unforbidProjectKey

fun XdProject.Companion.suggestByExternalId(externalId: String, boundProjectCache: PerRequestBoundProjectsCache): XdProject? = boundProjectCache.find(externalId)?.takeIf { !it.isRemoved }
fun XdProject.Companion.suggestByExternalKey(externalKey: String, boundProjectCache: PerRequestBoundProjectsCache): XdProject? {
    XdProject.findByKey(unforbidProjectKey(externalKey))?.takeIf { !it.isRemoved }?.let {
        // A project found by key is returned only if no external id in the cache is bound to it.
        if (boundProjectCache.findExternalId(it) == null) return it
    }
    return null
}
