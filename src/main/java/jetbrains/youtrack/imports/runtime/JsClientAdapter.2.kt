package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.EnumerableProjectField
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.GroupProjectField
import jetbrains.youtrack.imports.api.IMPORT_USER
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.ProjectField
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.ProjectType
import jetbrains.youtrack.imports.api.findType
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.runtime.handlers.FieldHandler
import jetbrains.youtrack.imports.runtime.handlers.transformGroupFromJs
import jetbrains.youtrack.imports.runtime.handlers.transformOptionalUser
import jetbrains.youtrack.imports.runtime.handlers.transformRequiredUser
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import kotlin.reflect.KProperty1
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyObject

class JsClientAdapter : Client {

    private fun transformProjectField(fieldObject: Value, projectHr: String, projectFieldHr: String): ProjectField {
        val fieldName = fieldObject.requiredString("$projectFieldHr.name")
        val hrName = "$projectHr.{Field with name=$fieldName}"

        // Without an explicit id the field name doubles as the id, so two unnamed-id fields with
        // the same name share one id.
        val fieldId = (fieldObject.id(hrName)) ?: fieldName
        val typeName = fieldObject.requiredString("$hrName.type")
        val type = findType(typeName) ?: throw createException(null, "JsClientAdapter.Field_{0}_has_unknown_type_{1}", hrName, typeName)
        val multi = fieldObject.getBooleanProperty("multiValue") ?: false

        // Simple types hold a single scalar, so a multi-value flag on them is rejected instead of
        // being silently ignored.
        if (multi && type.simple) {
            throw createException(null, "JsClientAdapter.{0}_is_of_type_{1}_and_can_not_have_multiple_values", hrName, typeName)
        }
        val isPrivate = fieldObject.getBooleanProperty("isPrivate") ?: false

        importDocumentFieldsLogger.trace { "$hrName: type $type ($typeName), multiValue=$multi" }

        // A predefined field keeps only its id, name, type and privacy; its multi-value flag is
        // always false and any values the script sends are dropped, with a debug note when the
        // list is non-empty.
        return if (findPredefinedField(fieldId) != null) {
            // values of predefined fields are not taken from the script
            fieldObject.getProperty<Iterable<*>>("$hrName.values")?.let {
                if (it.isNotEmpty()) {
                    importDocumentFieldsLogger.debug { "$hrName: values of predefined field $fieldId are ignored" }
                }
            }
            ProjectField(fieldId, fieldName, type, false, isPrivate)
        } else {
            when {
                type.simple -> ProjectField(fieldId, fieldName, type, false, isPrivate)
                type == FieldType.GROUP -> GroupProjectField(fieldId, fieldName, multi, isPrivate)
                else -> {
                    val values: Iterable<*>? = fieldObject.getProperty("$hrName.values")
                    val fieldHandler: FieldHandler = getFieldHandler(fieldId, type)
                    // Null entries are dropped before indexing, so the index in the hr path counts
                    // only non-null values and can be lower than the position in the script's
                    // array.
                    val typedValues = values?.filterNotNull()?.mapIndexed { index, value ->
                        fieldHandler.transformFromJs(value, "$hrName[$index]")
                    }

                    EnumerableProjectField(fieldId, fieldName, type, multi, isPrivate, typedValues)
                }
            }
        }
    }

    /**
     * Exposes only id, key and name to the script, keyed by the Kotlin property names.
     */
    private fun ProjectInfo.toJs(): Value = Value.asValue(ProxyObject.fromMap(arrayOf<KProperty1<ProjectInfo, *>>(
            ProjectInfo::id,
            ProjectInfo::key,
            ProjectInfo::name).map { it.name to it.get(this) }.toMap()))

    private fun DocumentInfo.toJs(): Value = Value.asValue(ProxyObject.fromMap(arrayOf<KProperty1<DocumentInfo, *>>(
            DocumentInfo::id,
            DocumentInfo::numberInProject)
            .map { it.name to it.get(this) }.toMap()))

    override fun getProject(projectInfo: ProjectInfo): Project {
        val projectJs = projectInfo.toJs()
        // When the script has no getProject, the requested info itself stands in for the project,
        // so key, name and id below fall back to the requested values.
        val projectObject: Value = callOptionalJs("getProject", projectJs) ?: projectJs

        val infoId = projectInfo.id
        val receivedId = projectObject.id("id")
        // The comparison ignores case, so a returned id that differs from the requested one only
        // in letter case is accepted; any other mismatch, including a missing id, aborts the
        // import.
        if (!infoId.equals(receivedId, true)) {
            throw createException(null, "JsClientAdapter.Project_returned_by_getProject_has_id_{0}_different_from_the_requested_one_{1}", infoId, receivedId)
        }

        val key = projectObject.string("key") ?: projectInfo.key
        val name = projectObject.string("name") ?: projectInfo.name


        // Human-readable path prefix used in error messages to locate the offending property.
        val projectHr = "{Project with id=$infoId key=$key}"

        val archived = projectObject.getProperty<Boolean>("$projectHr.archived")
        // A missing lead falls back to IMPORT_USER, so every project ends up with a lead.
        val lead = projectObject.getProperty<Value>("$projectHr.lead").transformOptionalUser("$projectHr.lead")
                ?: IMPORT_USER

        val fieldsHr = "$projectHr.fields"
        // Each list below is optional: an absent property yields an empty list, while a malformed
        // user or group entry fails the whole project.
        val fields = projectObject.getProperty<Iterable<Value>>(fieldsHr)
                ?.mapIndexed { index, fieldObject -> transformProjectField(fieldObject, projectHr, getIndexedHr(fieldsHr, index)) }
                ?: emptyList()

        val adminUsersHr = "$projectHr.adminUsers"
        val adminUsers = projectObject.getProperty<Iterable<Value>>(adminUsersHr)
                ?.mapIndexed { index, fieldObject -> fieldObject.transformRequiredUser(getIndexedHr(adminUsersHr, index)) }
                ?: emptyList()

        val teamUsersHr = "$projectHr.teamUsers"
        val teamUsers = projectObject.getProperty<Iterable<Value>>(teamUsersHr)
                ?.mapIndexed { index, fieldObject -> fieldObject.transformRequiredUser(getIndexedHr(teamUsersHr, index)) }
                ?: emptyList()

        val agentsHr = "$projectHr.agents"
        val agents = projectObject.getProperty<Iterable<Value>>(agentsHr)
                ?.mapIndexed { index, fieldObject -> fieldObject.transformRequiredUser(getIndexedHr(agentsHr, index)) }
                ?: emptyList()

        val adminGroupsHr = "$projectHr.adminGroups"
        val adminGroups = projectObject.getProperty<Iterable<Value>>(adminGroupsHr)
                ?.mapIndexed { index, fieldObject -> fieldObject.transformGroupFromJs(getIndexedHr(adminGroupsHr, index)) }
                ?: emptyList()

        val teamGroupsHr = "$projectHr.teamGroups"
        val teamGroups = projectObject.getProperty<Iterable<Value>>(teamGroupsHr)
                ?.mapIndexed { index, fieldObject -> fieldObject.transformGroupFromJs(getIndexedHr(teamGroupsHr, index)) }
                ?: emptyList()

        // The name is matched to a ProjectType ignoring case; a name that matches no type makes
        // first throw NoSuchElementException rather than falling back to DEFAULT, which is used
        // only when type is absent.
        val type = projectObject.string("$projectHr.type")?.let { typeName ->
            ProjectType.values().first { it.name.equals(typeName, true) }
        } ?: ProjectType.DEFAULT

        val description = projectObject.string("$projectHr.description")

        return Project(infoId, key, name, description, archived, lead, fields, adminUsers, adminGroups, teamUsers, teamGroups, type, agents)
    }
}
