/*
 * Maps imported versions onto elements of a project versions bundle. transformFromJsObject builds
 * a Version from a script object, reusing the enum-style name, description and archived values and
 * adding a release date and a released flag. configureElement then copies those two values onto an
 * existing XdProjectVersion, adding an UpdateInfo with the old and new text for each property it
 * changes. hr renders a version as readable text.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.youtrack.imports.api.Version
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.string
import org.mozilla.javascript.IdScriptableObject

class VersionFieldHandler(fieldName: String) : BundleCustomFieldHandler<Version, XdProjectVersion, XdProjectVersionsBundle>(fieldName) {
    override fun XdProjectVersion.configureElement(v: Version, updateInfos: MutableList<UpdateInfo>) {
        run {
            /** [XdProjectVersion.releaseDate]  */
            val updateProperty = this@configureElement::releaseDate
            val newValue = v.releaseDate
            // A null imported release date leaves the stored date untouched, so an import can set
            // or change the date but never clear it. Only a differing value is recorded and
            // written.
            if (newValue != null) {
                val oldValue = updateProperty.get()
                if (oldValue != newValue) {
                    updateInfos.add(UpdateInfo(updateProperty.name, oldValue.toString(), newValue.toString()))
                    updateProperty.set(newValue)
                }
            }
        }
        run {
            /** [XdProjectVersion.released]  */
            val updateProperty = this@configureElement::released
            val newValue = v.released
            // released is always compared, even when false. For example, a stored true with an
            // imported false records "true" to "false" and unsets the flag.
            val oldValue = updateProperty.get()
            if (oldValue != newValue) {
                updateInfos.add(UpdateInfo(updateProperty.name, oldValue.toString(), newValue.toString()))
                updateProperty.set(newValue)
            }
        }
    }

    override val XdProjectVersion.hr: String
        get() {
            return name +
                    " (archived=" + archived +
                    ",releaseDate=" + releaseDate +
                    ",released=" + released +
                    ",description=" + description +
                    ')'
        }

    override fun transformFromJsObject(no: IdScriptableObject, path: String): Version {
        val ev = transformEnumFromJs(no, path)
        return Version(
                ev.name,
                ev.description,
                ev.archived,
                no.string("$path.releaseDate")?.let { parseTimeStamp(it) },
                no.getBooleanProperty("released") ?: false
        )
    }
}
