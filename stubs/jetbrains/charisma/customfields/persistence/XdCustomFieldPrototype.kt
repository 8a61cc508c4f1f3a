// Stand-in for the host's custom field prototype: a named, typed field that projects attach as their project fields.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.plugin.CustomFieldType
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.query.and
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdRequiredStringProp

class XdCustomFieldPrototype(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdCustomFieldPrototype>() {
        /** The prototype of that name (case ignored) and type, or null. */
        fun findPrototype(name: String, type: CustomFieldType<*, *>): XdCustomFieldPrototype? =
            all().query(XdCustomFieldPrototype::typeName eq type.name).let { q ->
                q.asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }
            }

        fun findByName(name: String): XdCustomFieldPrototype? = query(XdCustomFieldPrototype::name eq name).firstOrNull()

        fun new(name: String, type: CustomFieldType<*, *>): XdCustomFieldPrototype = new {
            this.name = name
            this.typeName = type.name
        }
    }

    var name by xdRequiredStringProp()
    var typeName by xdRequiredStringProp()
    /** Shown in the issue view of projects by default. */
    var defaultVisibility by xdBooleanProp()

    val type: CustomFieldType<*, *> get() = customFieldTypesManager.getType(typeName)
    val isMultiValue: Boolean get() = type.isMulti
    /** The id the events of the field name it by. */
    val id: String get() = xdId
    val presentation: String get() = name
    val localizedName: String get() = name

    fun getProjectCustomField(project: XdProject): XdProjectCustomField? =
        XdProjectCustomField.query((XdProjectCustomField::project eq project) and (XdProjectCustomField::prototype eq this)).firstOrNull()

    fun findOrCreateProjectCustomField(project: XdProject): XdProjectCustomField =
        getProjectCustomField(project) ?: createProjectCustomFieldWithoutDefaults(project)

    /** Attaches the prototype to the project: a field with an empty bundle (for entity types) and no default values. */
    fun createProjectCustomFieldWithoutDefaults(project: XdProject): XdProjectCustomField =
        XdProjectCustomField.create(this, project)

    /** Sets the field's values on the issue (the project field of the issue's project). */
    fun setValues(issue: XdIssue, values: Iterable<*>) {
        val field = getProjectCustomField(issue.project)
            ?: throw IllegalStateException("Field $name is not attached to project ${issue.project.shortName}")
        field.setValues(issue, values)
    }

    fun getValues(issue: XdIssue): List<Any> = getProjectCustomField(issue.project)?.getValues(issue) ?: emptyList()
}
