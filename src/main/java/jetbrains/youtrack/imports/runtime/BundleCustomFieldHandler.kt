/*
 * Maps imported enum-like values onto elements of a project custom field's bundle. Each element is
 * found by name or created, and then its archived flag, description and subclass-specific
 * attributes are synced. Every changed attribute is recorded as an UpdateInfo for the log line.
 * processValues must run before convertedValues is read, since that property is assigned only
 * there.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.EnumElement
import jetbrains.youtrack.imports.misc.unforbid
import kotlin.reflect.KMutableProperty0

abstract class BundleCustomFieldHandler<V : EnumElement, T : XdField, B : XdFieldBundle<T>> constructor(fieldName: String) :
        CustomFieldHandler<V, T>(fieldName) {

    final override lateinit var convertedValues: Iterable<T>
        private set

    override fun processValues(values: Iterable<V>, project: XdProject) {
        super.processValues(values, project)
        // Shadows the parameter. A value with a null name yields no element, so convertedValues
        // can be shorter than the input.
        val values = values.mapNotNull { value ->
            value.name?.let {
                val projectCustomField: XdProjectCustomField = findField(project)
                val bundle = projectCustomField.bundle as B
                // The lookup uses the unforbid form of the name, while the log lines quote the
                // foreign name it.
                val name = unforbid(it)
                val element = bundle.findElement(name) ?: bundle.createElement(name)

                val updateInfos = mutableListOf<UpdateInfo>()
                // archived goes through update, so a null flag keeps the stored one. description
                // goes through updateNullable, so a null clears it.
                element::archived.update(value.archived, updateInfos)
                element::description.updateNullable(value.description, updateInfos)
                configureElement(element, value, updateInfos)
                // New elements are logged at info level. Existing ones are logged at debug level,
                // with changes listed, for example "description(a->b)".
                if (element.isNew) {
                    logger.info { "Added ${getHr(element)} to ${bundle.name} bundle based on foreign '$it\'" }
                } else {
                    logger.debug {
                        val updates = if (updateInfos.isEmpty()) "" else ". Updates: ${updateInfos.joinToString()}"
                        "Found ${element.name} of ${bundle.name} based on foreign '$it\'$updates"
                    }
                }
                element
            }
        }

        convertedValues = values
    }

    internal abstract fun configureElement(element: T, v: V, updateInfos: MutableList<UpdateInfo>)
    internal abstract fun getHr(element: T): String

    /**
     * Writes whatever differs, including null. Old and new values are kept as strings, so a null
     * shows as "null".
     */
    internal inline fun <V> KMutableProperty0<V>.updateNullable(newValue: V, updatedInfo: MutableList<UpdateInfo>) {
        val oldValue = get()
        if (oldValue != newValue) {
            updatedInfo.add(UpdateInfo(name, "$oldValue", "$newValue"))
            set(newValue)
        }
    }

    internal data class UpdateInfo(val attributeName: String, val old: Any?, val new: Any?) {
        /**
         * Renders as, for example, "archived(false->true)".
         */
        override fun toString(): String = "$attributeName($old->$new)"
    }

    // A null new value leaves the property unchanged
    internal inline fun <V> KMutableProperty0<V>.update(newValue: V?, updatedInfo: MutableList<UpdateInfo>) {
        newValue?.let {
            val oldValue = get()
            if (oldValue != newValue) {
                updatedInfo.add(UpdateInfo(name, "$oldValue", "$newValue"))
                set(newValue)
            }
        }
    }

}
