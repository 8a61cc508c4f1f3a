/*
 * Spring service reacting when one project custom field replaces another, passing the old and new
 * field, in that order, to pluggedDataMergeHandler.merge and returning its result.
 */
package jetbrains.youtrack.imports.persistence

import jetbrains.charisma.customfields.listener.CustomFieldChangeHandler
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.plugin.pluggedDataMergeHandler
import org.springframework.stereotype.Service

@Service
class IntegratedCustomFieldChangeHandler : CustomFieldChangeHandler {
    override fun handleReplaceProjectField(from: XdProjectCustomField, to: XdProjectCustomField) =
        pluggedDataMergeHandler.merge(from, to)
}
