/*
 * Parses the project object of an import from its JavaScript value, including its field
 * definitions and team groups. transformFromJs builds a ProjectValue and calls
 * transformProjectField for each entry of the fields array. The hooks for storing values and
 * producing events do nothing here. The only data later consumed is the team groups that
 * extractGroups returns.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.ProjectFieldInfo
import jetbrains.youtrack.imports.api.ProjectValue
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.api.findType
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import org.graalvm.polyglot.Value

internal class ProjectHandler : FieldHandler<ProjectValue>("project") {
    /**
     * Reads one field definition: id and name are required, the type is optional, and the
     * multiValue and isPrivate flags default to false when absent. Every error message carries the
     * property path, for example p.fields[2], so the failing entry can be located.
     */
    private fun transformProjectField(fieldObject: Value, path: String): ProjectFieldInfo {
        val fieldId = fieldObject.requiredString("$path.id")
        val fieldName = fieldObject.requiredString("$path.name")
        val typeName = fieldObject.string("$path.type")
        val multi = fieldObject.getBooleanProperty("$path.multiValue") ?: false
        val isPrivate = fieldObject.getBooleanProperty("$path.isPrivate") ?: false
        return if (typeName != null) {
            val type = findType(typeName) ?: throw createException(null, "JsClientAdapter.Field_{0}_has_unknown_type_{1}", path, typeName)
            // A type marked simple cannot hold several values, so an entry with multiValue true
            // and such a type is rejected instead of being stored.
            if (multi && type.simple) {
                throw createException(null, "JsClientAdapter.{0}_is_of_type_{1}_and_can_not_have_multiple_values", path, typeName)
            }
            ProjectFieldInfo(fieldId, fieldName, type, multi, isPrivate)
        } else {
            // Without a type name the field is kept with a null type, and the simple-type check is
            // skipped.
            ProjectFieldInfo(fieldId, fieldName, null, multi, isPrivate)
        }
    }

    override fun transformFromJs(no: Any, path: String): ProjectValue {
        val value = no as Value
        // If the fields property is absent, fields stays null rather than becoming an empty list;
        // each entry's path includes its array index.
        val fields = value.getProperty("$path.fields", "array", Iterable::class.java)?.mapIndexedNotNull { index, fieldObject ->
            transformProjectField(fieldObject as Value, "$path.fields[$index]")
        }
        val teamGroups = value.optionalGroups("$path.teamGroups")
        return ProjectValue(
                value.requiredString("$path.id"), value.string("$path.name"), value.string("$path.key"),
                fields,
                teamGroups
        )
    }

    override fun processValues(values: Iterable<ProjectValue>, project: XdProject) = Unit

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) = Unit

    override fun asEventHandlers(path: String, document: XdProjectDocument, author: User?, timestamp: Long, addedValuesHandler: FieldHandler<*>): List<EventHandler> {
        return emptyList()
    }

    /**
     * A null teamGroups is treated as no groups.
     */
    override fun extractGroups(value: ProjectValue): Iterable<UserGroup> = value.teamGroups ?: emptyList()
}
