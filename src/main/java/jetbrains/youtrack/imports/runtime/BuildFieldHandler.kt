/*
 * Handles build bundle fields: it reads a build from a script object, copies its assemble date
 * onto the bundle element, and formats an element as text for log messages. The bundle base class
 * handles the shared name, description and archived steps.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.youtrack.imports.api.Build
import jetbrains.youtrack.scripts.persistent.getLongProperty
import org.mozilla.javascript.IdScriptableObject

class BuildFieldHandler(fieldName:String) :
        BundleCustomFieldHandler<Build, XdBuild, XdBuildsBundle>(fieldName) {
    override fun configureElement(element: XdBuild, v: Build, updateInfos: MutableList<UpdateInfo>) {
        // updateNullable lets a null assemble date from the source clear the stored one.
        element::assembleDate.updateNullable(v.assembleDate, updateInfos)
    }

    override fun getHr(element: XdBuild): String {
        return "${element.name} (archived=${element.archived},description=${element.description},assembleDate=${element.assembleDate})"
    }

    /**
     * The shared enum attributes come from transformEnumFromJs; only the assemble date is read
     * here, from the property at path plus ".assembleDate".
     */
    override fun transformFromJsObject(no: IdScriptableObject, path: String): Build {
        val element = transformEnumFromJs(no, path)
        return Build(element.name, element.description, element.archived,
                no.getLongProperty("$path.assembleDate")
        )
    }
}
