/*
 * Converts a script object describing a project version into a Version value and supplies the
 * binder for the version field named by fieldId. transformFromJsObject reads the name, id,
 * description, flags and dates from properties under the given path. createImportBinder wraps the
 * project custom field in an ImportBinderXdVersion.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.youtrack.imports.api.Version
import jetbrains.youtrack.imports.misc.parseDateTimeStamp
import jetbrains.youtrack.imports.runtime.ImportBinderXdVersion
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.requiredOptionalNullableString
import jetbrains.youtrack.scripts.persistent.string

import org.graalvm.polyglot.Value

class VersionFieldHandler(fieldId: String) : BundleCustomFieldHandler<Version, XdProjectVersion, XdProjectVersionsBundle>(fieldId) {
    override fun transformFromJsObject(no: Value, path: String): Version {
        // The name is read from either path.name or path.value, and a null result becomes an empty
        // string.
        val versionName = no.requiredOptionalNullableString("$path.name", "$path.value") ?: ""
        // The id falls back to the name, so an object with only name "2.1" gets id "2.1". archived
        // defaults to false, released stays null when absent, and each date is parsed only when
        // its string is present.
        return Version(name = versionName,
                id = no.id(path) ?: versionName,
                description = no.string("$path.description"),
                archived = no.getBooleanProperty("$path.archived") ?: false,
                releaseDate = no.string("$path.releaseDate")?.parseDateTimeStamp(),
                released = no.getBooleanProperty("$path.released"),
                startDate = no.string("$path.startDate")?.parseDateTimeStamp())
    }

    override fun createImportBinder(field: XdProjectCustomField): ImportBinderXdVersion {
        return ImportBinderXdVersion(field)
    }
}
