/*
 * Moves legacy Jira import data into one generic plugin-usage record and into external references.
 * apply() builds an XdPluginUsage from the first JiraIntegrationSettings entity. It then copies
 * ImportParameter, ImportStatus and JiraImport data into that record's parameters, dropping each
 * old entity type once its step has run. Next it turns JiraUserData into XdImportedUserData, and
 * each jiraId property on issues and the listed entity types into linked external references.
 * Order matters: the plugin usage has to exist before the later steps can attach data to it.
 */
package jetbrains.youtrack.imports.refactoring

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics
import jetbrains.exodus.entitystore.Entity
import jetbrains.exodus.query.PropertyEqual
import jetbrains.exodus.query.UnaryNot
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.ssl.XdStorageEntry
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.imports.misc.toJson
import jetbrains.youtrack.imports.persistence.XdImportedUserData
import jetbrains.youtrack.imports.persistence.getExternalReferences
import jetbrains.youtrack.persistent.XdExternalProjectDocumentReference
import jetbrains.youtrack.persistent.XdExternalReference
import jetbrains.youtrack.persistent.XdPluginUsage
import jetbrains.youtrack.persistent.continuous
import jetbrains.youtrack.persistent.pluginName
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.toXd

class RefactoringRenameJiraToExternal : XdRefactoring() {

    /**
     * When there are no settings, or the URL is unset, integrationConfiguration stays null. The
     * data-copying steps that need it are skipped, but every old entity type is still deleted.
     */
    override fun apply() {
        val oldEntities = QueryOperations.queryGetAll("JiraIntegrationSettings")
        var integrationConfiguration: XdPluginUsage? = null
        // Only the first settings entity is read; any others are removed along with their type
        // below.
        val oldSettings: Entity? = oldEntities.firstOrNull()
        if (oldSettings != null) {
            // A null URL, or one equal to EMPTY_JIRA_URL, creates no plugin usage. The settings
            // row is then left to be removed by the type deletion that follows.
            val jiraUrl: String? = PrimitiveAssociationSemantics.get(oldSettings, "jiraUrl", String::class.java, null) as String?
            if (jiraUrl != null && jiraUrl != EMPTY_JIRA_URL) {
                integrationConfiguration = XdPluginUsage.new {
                    pluginName = "@jetbrains/youtrack-import-plugin"
                    setParameter("clientScriptFullName", "@jetbrains/youtrack-jira-client/client")
                    setParameter("url", jiraUrl)
                    setParameter("login", PrimitiveAssociationSemantics.get(oldSettings, "jiraLogin", String::class.java, null) as String?)
                    val password: String? = PrimitiveAssociationSemantics.get(oldSettings, "jiraPassword", String::class.java, null) as String?
                    setParameter("password", password)
                    // hasPassword is set only for a non-empty password, so a null or blank
                    // password leaves the flag unset.
                    if (!password.isNullOrEmpty()) {
                        setParameter("hasPassword", "true")
                    }
                    setParameter("authModuleId", PrimitiveAssociationSemantics.get(oldSettings, "authModuleId", String::class.java, null) as String?)

                    // The SSL key is kept by the name of its storage entry, not as a link. A link
                    // that does not resolve to an XdStorageEntry is skipped.
                    val oldSslKey = oldSettings.getLink("sslKey")
                    if (oldSslKey != null) {
                        val sslKey = oldSslKey.toXd<XdStorageEntry>()
                        if (sslKey != null) {
                            setParameter("sslKeyName", sslKey.name)
                        }
                    }
                }
                oldSettings.delete()
            }
        }

        // This runs only after the settings fields have been copied, because it drops the whole
        // entity type.
        transientEntityStore.deleteEntityTypeRefactoring("JiraIntegrationSettings")
        // Parameters have to be read before ImportParameter is deleted on the next line. The same
        // ordering holds for the status migration and ImportStatus.
        if (integrationConfiguration != null) migrateParameters(integrationConfiguration)
        transientEntityStore.deleteEntityTypeRefactoring("ImportParameter")

        if (integrationConfiguration != null) migrateStatus(integrationConfiguration)
        transientEntityStore.deleteEntityTypeRefactoring("ImportStatus")

        val oldJiraImports = QueryOperations.queryGetAll("JiraImport")
        val oldJiraImport = oldJiraImports.firstOrNull()
        if (oldJiraImport != null) {
            if (integrationConfiguration != null) {
                // A missing continuous flag becomes false. Only the first JiraImport is consulted.
                integrationConfiguration.continuous = PrimitiveAssociationSemantics.get(oldJiraImport, "continuous", Boolean::class.java, null) as Boolean? ?: false
            }
            oldJiraImport.delete()
        }

        transientEntityStore.deleteEntityTypeRefactoring("JiraImport")
        transientEntityStore.deleteEntityTypeRefactoring("Import")

        // This runs even with a null configuration, in which case the new user data records get no
        // integration.
        migrateUserDatas(integrationConfiguration)
        transientEntityStore.deleteEntityTypeRefactoring("JiraUserData")

        if (integrationConfiguration != null) migrateIssues(integrationConfiguration)
        // Each of these types stores a jiraId property that becomes a plain XdExternalReference.
        // Issues are handled separately because they also carry a visible id.
        val entityTypesWithJiraId = listOf(
            "IssueComment",
            "IssueAttachment",
            "CustomFieldPrototype",
            "IssueLinkPrototype",
            "RemovedIssueLinkPrototype",
            "IssueWorkItem",
            "Project"
        )

        if (integrationConfiguration != null) migrateOtherEntities(integrationConfiguration, entityTypesWithJiraId)

        markApplied()
    }

    private fun migrateOtherEntities(integrationConfiguration: XdPluginUsage, entityTypes: List<String>) {
        for (entityType in entityTypes) {
            val oldPropertyName = "jiraId"
            // Each chunk re-runs the query for entities whose jiraId is not null. Clearing the
            // property on each migrated entity keeps it out of later chunks. The lambda returns
            // how many entities it handled.
            doUnit("%d entities of type $entityType migrated") { chunkSize ->
                val withJiraProperty = QueryOperations.query(null, entityType, UnaryNot(PropertyEqual(oldPropertyName, null)))
                val entitiesToMigrate = withJiraProperty.take(chunkSize).toList()

                entitiesToMigrate.forEach { entity ->
                    val externalReference = XdExternalReference.new {
                        // A missing id becomes an empty string. The old property is cleared inside
                        // the same creation block.
                        id = PrimitiveAssociationSemantics.get(entity, oldPropertyName, String::class.java, null) as String? ?: "" //new value from old property
                        PrimitiveAssociationSemantics.set(entity, oldPropertyName, null) //delete old property

                        integration = integrationConfiguration
                    }
                    // The new reference is linked through the raw entity, since these types are
                    // addressed only by name.
                    entity.addLink("externalReferences", externalReference.entity)
                }
                entitiesToMigrate.size
            }
        }
    }

    /**
     * Issue references go into the issue's XdExternalProjectDocumentReference collection, which
     * keeps both the internal id and the visible id.
     */
    private fun migrateIssues(integrationConfiguration: XdPluginUsage) {
        doUnit("%d issues migrated") { chunkSize ->
            val withJiraProperty = QueryOperations.query(null, "Issue", UnaryNot(PropertyEqual("jiraId", null)))
            val entitiesToMigrate = withJiraProperty.take(chunkSize).toList()

            entitiesToMigrate.forEach { entity ->
                entity.toXd<XdIssue>().getExternalReferences<XdExternalProjectDocumentReference>()
                    .add(XdExternalProjectDocumentReference.new {
                        // Both ids fall back to MOCK-ID when absent. Clearing jiraId is what stops
                        // the next chunk from picking up the same issue.
                        id = PrimitiveAssociationSemantics.get(entity, "jiraId", String::class.java, null) as String? ?: "MOCK-ID" //new value from old property
                        PrimitiveAssociationSemantics.set(entity, "jiraId", null) //delete old property

                        visibleId = PrimitiveAssociationSemantics.get(entity, "jiraVisibleId", String::class.java, null) as String? ?: "MOCK-ID" //new property from old
                        PrimitiveAssociationSemantics.set(entity, "jiraVisibleId", null) //delete old property
                        integration = integrationConfiguration
                    })
            }
            entitiesToMigrate.size
        }
    }

    private fun migrateUserDatas(integrationConfiguration: XdPluginUsage?) {
        // Each chunk deletes the rows it reads, so queryGetAll returns only unprocessed rows next
        // time. A row without a user or a jiraId is deleted without a replacement.
        doUnit("%d user datas migrated") { chunkSize ->
            val withJiraProperty = QueryOperations.queryGetAll("JiraUserData")
            val entitiesToMigrate = withJiraProperty.take(chunkSize).toList()

            entitiesToMigrate.forEach { entity ->
                val user = entity.getLink("user")?.toXd<XdUser>()
                val id: String? = PrimitiveAssociationSemantics.get(entity, "jiraId", String::class.java, null) as String?
                entity.delete()
                if (user != null && id != null) {
                    XdImportedUserData.new {
                        this.user = user
                        this.id = id
                        this.integration = integrationConfiguration
                    }
                }

            }
            entitiesToMigrate.size
        }
    }

    /**
     * Keys prefixed with projectKey. become project definitions; all other keys are copied as they
     * are. For example, projectKey.ABC with value Alpha becomes {id: ABC, key: ABC, name: Alpha}.
     */
    private fun migrateParameters(integrationConfiguration: XdPluginUsage) {
        val parametersDefinitions = ArrayList<Map<String, String?>>()

        QueryOperations.queryGetAll("ImportParameter").asSequence().forEach { parameter ->

            val key: String = PrimitiveAssociationSemantics.get(parameter, "key", String::class.java, "")!! as String
            val value: String? = PrimitiveAssociationSemantics.get(parameter, "value", String::class.java, null) as String?

            if (key.startsWith("projectKey.")) {
                val simpleKey = key.removePrefix("projectKey.")
                parametersDefinitions.add(mapOf("id" to simpleKey, "key" to simpleKey, "name" to value))
            } else {
                // A non-empty usersDirectory also sets userDataFileName. The usersDirectory value
                // itself is still copied by the next statement.
                if (key == "usersDirectory") {
                    if (!value.isNullOrEmpty()) {
                        integrationConfiguration.setParameter("userDataFileName", "export-users.csv")
                    }
                }
                integrationConfiguration.setParameter(key, value)
            }
            parameter.delete()
        }

        if (parametersDefinitions.isNotEmpty()) {
            // projectsToImport is written only when at least one projectKey. entry existed, as a
            // JSON list of the collected maps.
            integrationConfiguration.setParameter("projectsToImport", toJson(parametersDefinitions))
        }
    }

    private fun migrateStatus(integrationConfiguration: XdPluginUsage) {

        // Keyed by project key; each value maps a status field name, without its leading dot, to
        // the value as a string.
        val projects = mutableMapOf<String, MutableMap<String, String?>>()
        // Groups per-project status values by project key (property name without the suffix)
        fun migrateProjectRelatedStatus(key: String, fieldName: String, value: Any?) {
            // putIfAbsent returns null on the first insert, so newStatus is used. Later calls get
            // the existing map instead. For example, ABC.importedTill and ABC.lastProcessedIssueId
            // both end up under ABC.
            val newStatus = mutableMapOf<String, String?>()
            (projects.putIfAbsent(key.removeSuffix(fieldName), newStatus) ?: newStatus)
                .put(fieldName.removePrefix("."), value?.toString())
        }

        // Only the first ImportStatus entity is migrated.
        QueryOperations.queryGetAll("ImportStatus").firstOrNull()?.let { status: Entity ->
            val propertiesNames = status.propertyNames

            for (key in propertiesNames) {
                val value = status.getProperty(key)
                if (key.endsWith(".lastProcessedIssueId")) {
                    migrateProjectRelatedStatus(key, ".lastProcessedIssueId", value)

                } else if (key.endsWith(".importedTill")) {
                    migrateProjectRelatedStatus(key, ".importedTill", value)
                } else if (key == "projects") {
                    integrationConfiguration.setParameter("availableProjects", value?.toString())
                } else {
                    integrationConfiguration.setParameter(key, value?.toString())
                }
            }

            if (projects.isNotEmpty()) integrationConfiguration.setParameter("projects", toJson(projects))
            status.delete()

        }
    }
}

/**
 * A URL made of only its scheme counts as unset.
 */
private const val EMPTY_JIRA_URL = "http://"
