/*
 * Fetches the client's projects and rejects the list if any id repeats. Otherwise it stores the
 * list as JSON with the reload, password and status parameters. On any failure it logs and
 * rethrows.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.size
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.toJson

fun doProjectsRetrieval() {
    importLogger.info {"[Procedure] Started available project retrieval"}
    try {
        val projects = client.projects
        // Groups projects by id. Ids with two or more distinct projects become entries like "A:
        // p1, p2", joined by ";". A non-empty result throws before anything is saved.
        HashMap<String, HashSet<ProjectInfo>>().also { idToProjectHash ->
            projects.forEach { project ->
                idToProjectHash.getOrPut(project.id) { HashSet() }.add(project)
            }
        }.filter { it.value.size > 1 }.entries.joinToString(separator = ";") {"${it.key}: ${it.value.joinToString()}"}
            .takeIf { it.isNotEmpty() }?.let { duplicatedIdsInfo ->
                throw createException(null, "ImportProcedure.Projects_returned_from_getProjects_contains_the_following_entries_with_duplicated_ids_{0}", duplicatedIdsInfo)
            }
        importContext.parameters.saveValue(FORCE_PROJECTS_RELOAD, "false")
        importContext.parameters.saveValue(AVAILABLE_PROJECTS_PARAM_NAME, projects.toJson())
        importContext.parameters.saveValue(HAS_PASSWORD_PARAM_NAME, "true")
        // Status is set only when at least one project came back; otherwise it is left unchanged.
        if (projects.size > 0) {
            importContext.parameters.saveValue("status", "READY_TO_IMPORT")
        }
        importLogger.info {"[Procedure] Retrieved ${projects.size} available projects"}
        saveStage("")
    } catch (e: Throwable) {
        importLogger.error {"[Procedure] Failed to retrieve available projects"}
        throw e
    }
}
