/*
 * Converts a script-side build object into a Build import value and supplies the binder that
 * resolves it to a build entity for a project's custom field. The label is read from the name or
 * value property and becomes empty when that read yields null.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBuild
import jetbrains.charisma.customfields.persistence.fields.XdBuildsBundle
import jetbrains.youtrack.imports.api.Build
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.imports.runtime.ImportBinderXdBuild
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.requiredOptionalNullableString
import jetbrains.youtrack.scripts.persistent.string

import org.graalvm.polyglot.Value

class BuildFieldHandler(fieldId: String) : BundleCustomFieldHandler<Build, XdBuild, XdBuildsBundle>(fieldId) {

    override fun transformFromJsObject(no: Value, path: String): Build {
        val label = no.requiredOptionalNullableString("$path.name", "$path.value") ?: ""
        val date = no.string("$path.assembleDate")?.parseTimeStamp()
        // With no explicit id the label doubles as the id, so two unnamed-id builds labelled "1.0"
        // share the id "1.0".
        val id = no.id(path) ?: label
        // The archived flag defaults to false, and assembleDate is parsed into a timestamp only
        // when present.
        return Build(label, id, no.string("$path.description"), no.getBooleanProperty("$path.archived") ?: false, date)
    }

    override fun createImportBinder(field: XdProjectCustomField) = ImportBinderXdBuild(field)

}
