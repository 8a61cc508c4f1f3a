/*
 * Binds imported Build values to build elements of a project custom field's builds bundle, adding
 * assembleDate handling to the generic bundle element binding. An assembleDate is written only
 * when it differs from the stored one, and each such change is recorded as an UpdateInfo holding
 * the old and new values as strings. The info and hr properties describe the stored and imported
 * builds for log output.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.youtrack.imports.api.Build

public class ImportBinderXdBuild(field: XdProjectCustomField) : ImportBinderXdBundleElement<Build, XdBuild, XdBuildsBundle>(field) {

    /**
     * When the two dates are equal, no UpdateInfo is added and nothing is written, so re-importing
     * an unchanged build reports no change.
     */
    override fun XdBuild.configureElement(element: Build, updateInfos: MutableList<ImportBinderXdBundleElement.UpdateInfo>) {
        val oldValue = assembleDate
        val newValue = element.assembleDate
        if (oldValue != newValue) {
            updateInfos.add(ImportBinderXdBundleElement.UpdateInfo("assembleDate", oldValue.toString(), newValue.toString()))
            assembleDate = newValue
        }
    }

    override val XdBuild.info: String
        get() {
            return "[Build id:${xdId}, name:${name}, assembleDate:${assembleDate}]"
        }

    override val Build.hr: String
        get() {
            return "{Build id:${id} name:${name}, assembleDate:${assembleDate}}"
        }

    override val elementEntityType: String
        get() {
            return XdBuild.entityType
        }
}
