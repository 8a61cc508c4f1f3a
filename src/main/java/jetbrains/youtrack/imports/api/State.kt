/*
 * Describes a workflow state as a bundle element, adding an optional resolved flag to the shared
 * name, id, description and archived data.
 */
package jetbrains.youtrack.imports.api

/**
 * The id defaults to the name, so State("Open") gets the id "Open".
 */
open class State(
    name: String,
    id: String = name,
    description: String? = null,
    archived: Boolean? = null,
    val isResolved: Boolean? = null
) : BundleElement(name, id, description, archived) {
    override val type = FieldType.STATE

    override fun toString(): String {
        return "State(name=$name, description=$description, archived=$archived, isResolved=$isResolved, type=$type)"
    }
}
