// Stand-in for the host's handler of project field replacement, called for every handler bean when one field replaces another.
package jetbrains.charisma.customfields.listener

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

interface CustomFieldChangeHandler {
    fun handleReplaceProjectField(from: XdProjectCustomField, to: XdProjectCustomField)
}
