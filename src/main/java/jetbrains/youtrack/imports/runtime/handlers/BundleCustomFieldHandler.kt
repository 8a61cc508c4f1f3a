/*
 * Base for custom fields whose values are bundle elements. processValues first runs the inherited
 * processing, then builds a binder for the project's field and resolves each import value to a
 * persistent entity. convertedValues is readable only after processValues has run, since the list
 * is filled there.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.BundleElement
import jetbrains.youtrack.imports.runtime.ImportBinderXdBundleElement

abstract class BundleCustomFieldHandler<E : BundleElement, X : XdField, B : XdFieldBundle<X>>(fieldId: String) : CustomFieldHandler<E, X>(fieldId) {

    private var convertedValuesOrNull: Iterable<X>? = null
    /**
     * Reading before processValues throws instead of returning an empty list.
     */
    final override val convertedValues: Iterable<X> get() = convertedValuesOrNull ?: throw UninitializedPropertyAccessException("convertedValues")

    override fun processValues(values: Iterable<E>, project: XdProject) {
        super.processValues(values, project)
        val binder = createImportBinder(findField(project))
        // mapNotNull drops values the binder returns null for, so three inputs can yield fewer
        // than three entities.
        convertedValuesOrNull = values.mapNotNull { value -> binder.findOrCreateXdEntity(value) }
    }

    abstract fun createImportBinder(field: XdProjectCustomField): ImportBinderXdBundleElement<E, X, B>
}
