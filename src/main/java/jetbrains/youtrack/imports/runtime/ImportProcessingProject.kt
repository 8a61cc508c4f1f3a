/*
 * Imports one external project: finds or creates its XdProject, binds its non-predefined fields to
 * project custom fields, then brings in field values, users, groups and roles against that
 * project. Each step runs in its own transaction, and every later step reuses the project entity
 * created first. Predefined fields are only type-checked, and a type mismatch aborts the import
 * with a localized exception. Finally the project team is added to a user-bundle assignee field if
 * it is not already there.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.charisma.customfields.predefined.issueAssignee
import jetbrains.youtrack.core.l10n.localizer
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.EnumerableProjectField
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.ProjectFieldInfo
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.unforbidProjectKey
import kotlinx.dnq.query.contains

fun processProject(project: Project): XdProject {
    importLogger.info { "Processing ${project.hr}" }

    // The key returned here is what stage text and error messages show.
    val projectShortName = unforbidProjectKey(project.key)

    saveStage(localizer.localizedMsg("ImportProcedure.Processing_fields_schema_for_project_{0}", projectShortName))
    // Sync up the project first
    val ytProject = transactional {
        ImportBinderXdProject.findOrCreateXdEntity(project)
    }
    transactional {
        importProjectLogger.info { "Processing fields schema for ${project.hr}" }
        val binder = ImportBinderXdProjectCustomField(ytProject, true)
        for (field in project.fields) {
            importProjectLogger.debug { "Attaching ${project.hr}.${field.hr}" }

            // Skip predefined fields whose declared type fits the predefined one
            val predefField = findPredefinedField(field.id)
            if (predefField != null) {
                importProjectLogger.trace { "${project.hr}.${field.hr} is a predefined field" }

                // A declared type that the predefined type accepts makes the field skip binding
                // entirely; any other type stops the whole import.
                if (predefField.type.isAssignableFrom(field.type)) {
                    continue
                } else {
                    throw createException(
                        null,
                        "ImportProcedure.Error_processing_project_{0}_a_predefined_field_{1}_of_type_{2}_is_declared_to_have_type_{3}",
                        projectShortName, field.name, predefField.type, field.type
                    )
                }
            }

            binder.findOrCreateXdEntity(
                ProjectFieldInfo(
                    field.id, field.name, field.type, field.multiValue, field.isPrivate
                )
            )
        }
    }

    val projectFieldsData = transactional {
        importLogger.info { "Processing fields values for ${project.hr}" }

        // Predefined fields are filtered out the same way as in the schema loop, so every
        // FieldData matches a bound field; non-enumerable fields get an empty value list.
        project.fields
            .filter { findPredefinedField(it.id) == null }
            .map { field ->
                val sourceBundleValues = (field as? EnumerableProjectField<*>)?.values ?: emptyList()
                FieldData(field.id, sourceBundleValues, createFieldHandler(field.id, field.type))
            }
    }

    // Users and groups are handled before any values are extracted into ytProject, and extraction
    // runs outside the transactions opened in this function.
    processUsersAndGroups(projectFieldsData, ytProject)

    projectFieldsData.forEach {
        it.extractChunkedValuesTo(ytProject)
    }

    // Process users and groups
    processProjectUsersAndGroups(project, ytProject)

    // Process roles
    transactional {
        importLogger.info { "Processing roles for ${project.hr}" }
        processRoles(project, ytProject)
    }

    transactional {
        issueAssignee.getProjectField(ytProject)?.let { assigneeField ->
            val assigneeFieldName = assigneeField.prototype.name
            val bundle = assigneeField.bundle
            if (bundle is XdUsersBundle) {
                val team = ytProject.team
                // The contains check keeps the team from being added twice when the same project
                // is processed again.
                if (!bundle.groups.contains(team)) {
                    bundle.groups.add(team)
                    importPersistenceLogger.info { "Found hub team and added it to the bundle of assignee field $assigneeFieldName in project ${ytProject.info}" }
                }
            }
        }
    }

    return ytProject
}
