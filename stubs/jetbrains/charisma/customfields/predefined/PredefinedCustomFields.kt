// Stand-in for the host's predefined custom fields (Assignee, Type): found in a project by their prototype.
package jetbrains.charisma.customfields.predefined

import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.plugin.customFieldTypesManager
import jetbrains.youtrack.core.persistent.issue.XdProject

class PredefinedCustomField(val name: String, val typeName: String) {
    val prototype: XdCustomFieldPrototype?
        get() = XdCustomFieldPrototype.findPrototype(name, customFieldTypesManager.getType(typeName))

    /** The project's field of the predefined prototype, or null when the project has none. */
    fun getProjectField(project: XdProject): XdProjectCustomField? = prototype?.getProjectCustomField(project)
}

val issueAssignee = PredefinedCustomField("Assignee", "user[1]")
val issueType = PredefinedCustomField("Type", "enum[1]")
