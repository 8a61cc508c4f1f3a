// Stand-in for the host's project custom fields: a prototype attached to a project, with its values on the project's issues.
package jetbrains.charisma.customfields.persistence

import jetbrains.charisma.customfields.complex.common.XdBundleProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdEnumFieldsBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdOwnedFieldBundle
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.charisma.customfields.persistence.fields.XdStatesBundle
import jetbrains.charisma.customfields.persistence.fields.XdUsersBundle
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.persistent.user.XdUserGroup
import jetbrains.youtrack.timetracking.workTimeSettings
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModel
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.emptyQuery
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import kotlinx.dnq.xdBooleanProp
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1
import kotlinx.dnq.xdStringProp
import org.joda.time.DateTime
import org.joda.time.ReadablePeriod

open class XdProjectCustomField(entity: Entity) : XdEntity(entity) {
    companion object : XdNaturalEntityType<XdProjectCustomField>() {
        /** The project's field whose prototype has that name (case ignored), of any type. */
        fun findProjectCustomField(name: String, project: XdProject): XdProjectCustomField? =
            project.fields.asSequence().firstOrNull { it.name.equals(name, ignoreCase = true) }

        /** Makes the project field of the prototype's kind: simple, bundle, user or group. */
        internal fun create(prototype: XdCustomFieldPrototype, project: XdProject): XdProjectCustomField {
            val init: XdProjectCustomField.() -> Unit = {
                this.prototype = prototype
                this.project = project
                this.canBeEmpty = true
            }
            return when (val valueType = prototype.type.valueTypeName) {
                "user" -> XdUserProjectCustomField.new { init(); bundle = XdUsersBundle.new { name = prototype.name } }
                "group" -> XdGroupProjectCustomField.new { init() }
                "enum", "state", "version", "build", "ownedField" -> XdBundleProjectCustomField.new {
                    init()
                    bundle = when (valueType) {
                        "enum" -> XdEnumFieldsBundle.new()
                        "state" -> XdStatesBundle.new()
                        "version" -> XdProjectVersionsBundle.new()
                        "build" -> XdBuildsBundle.new()
                        else -> XdOwnedFieldBundle.new()
                    }.also { it.name = "${prototype.name}: ${project.shortName}" }
                }
                else -> XdSimpleProjectCustomField.new { init() }
            }
        }
    }

    var project: XdProject by xdLink1(XdProject)
    var prototype: XdCustomFieldPrototype by xdLink1(XdCustomFieldPrototype)
    var canBeEmpty by xdBooleanProp()
    var nullValueText by xdStringProp()
    var isPrivate by xdBooleanProp()

    val name: String get() = prototype.name
    val isMulti: Boolean get() = prototype.isMultiValue
    val isSimple: Boolean get() = prototype.type.isSimple

    /** The bundle the field takes its values from; null for simple and group fields. */
    open val bundle: XdBundle? get() = null

    /** The values a new issue gets. */
    open val defaultValues: XdQuery<XdEntity> get() = emptyQuery(XdField)

    /** The name of the property (simple) or link (entities) that holds the values on an issue. */
    private val storageName: String get() = "field." + prototype.id

    fun getValues(issue: XdIssue): List<Any> =
        if (isSimple) listOfNotNull(issue.entity.getProperty(storageName))
        else issue.entity.getLinks(storageName).map { XdModel.wrap(it) }

    fun getValue(issue: XdIssue): Any? = getValues(issue).firstOrNull()

    /** Replaces the issue's values; entity values must be in the field's bundle, a single-value field keeps one. */
    open fun setValues(issue: XdIssue, values: Iterable<*>) {
        val list = values.filterNotNull().let { if (isMulti) it else it.take(1) }
        if (isSimple) {
            val value = list.firstOrNull()?.let(::toStored)
            if (value == null) issue.entity.deleteProperty(storageName) else issue.entity.setProperty(storageName, value)
        } else {
            issue.entity.deleteLinks(storageName)
            list.forEach { value ->
                val xd = (if (value is String) createValueFromString(value) else value) as XdEntity?
                    ?: throw IllegalArgumentException("No value $value in field $name")
                issue.entity.addLink(storageName, xd.entity)
            }
        }
    }

    fun setValue(issue: XdIssue, value: Any?) = setValues(issue, listOfNotNull(value))

    /** The issue's values as text: element names, user logins, group names, plain values. */
    fun getValuesString(issue: XdIssue): List<String> = getValues(issue).map { value ->
        when (value) {
            is XdField -> value.name
            is XdUser -> value.login
            is XdUserGroup -> value.name
            else -> value.toString()
        }
    }

    /** The value that the text stands for: a bundle element or user by name, a group by name, or the parsed plain value. */
    open fun createValueFromString(value: String): Any? = when (prototype.type.valueTypeName) {
        "integer" -> value.toInt()
        "float" -> value.toDouble()
        "date", "date and time" -> value.toLongOrNull() ?: DateTime.parse(value).millis
        "period" -> value.toInt()
        "boolean" -> value.toBoolean()
        "group" -> XdUserGroup.find(value)
        else -> bundle?.findElement(value) ?: value.takeIf { isSimple }
    }

    private fun toStored(value: Any): Comparable<*> = when (value) {
        is ReadablePeriod -> workTimeSettings.getMinutes(value)
        is Comparable<*> -> value
        else -> value.toString()
    }
}

/** A field of a plain value type: string, text, number, date, period. */
class XdSimpleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdSimpleProjectCustomField>()
}

class XdUserProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdUserProjectCustomField>()

    override var bundle: XdUsersBundle by xdLink1(XdUsersBundle, onDelete = OnDeletePolicy.CASCADE)
    val defaultUsers by xdLink0_N(XdUser)
    override val defaultValues: XdQuery<XdEntity> get() = defaultUsers

    override fun createValueFromString(value: String): Any? = bundle.findElement(value) ?: XdUser.findByLogin(value)
}

class XdGroupProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdGroupProjectCustomField>()

    override val defaultValues by xdLink0_N(XdUserGroup)
}

/** The fields attached to the project. */
val XdProject.fields: XdQuery<XdProjectCustomField> get() = XdProjectCustomField.query(XdProjectCustomField::project eq this)

fun XdProject.getProjectCustomField(prototype: XdCustomFieldPrototype): XdProjectCustomField? = prototype.getProjectCustomField(this)
