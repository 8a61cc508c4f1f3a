/*
 * Binds imported Version values to version elements of a project custom field. It copies the
 * release date, the released flag and the start date onto the entity. All three properties follow
 * the same rule: a null in the import keeps the stored value. A differing value is recorded as an
 * UpdateInfo, holding the property name with its old and new text, before it is set.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersion
import jetbrains.charisma.customfields.persistence.fields.XdProjectVersionsBundle
import jetbrains.youtrack.imports.api.Version

class ImportBinderXdVersion(field: XdProjectCustomField) : ImportBinderXdBundleElement<Version, XdProjectVersion, XdProjectVersionsBundle>(field) {
    override fun XdProjectVersion.configureElement(element: Version, updateInfos: MutableList<UpdateInfo>) {
        // The property reference supplies the recorded name, so a changed release date is logged
        // under "releaseDate".
        this::releaseDate.let {
            element.releaseDate?.let { releaseDate ->
                if (it.get() != releaseDate) {
                    updateInfos.add(UpdateInfo(it.name, it.get().toString(), releaseDate.toString()))
                    it.set(releaseDate)
                }
            }
        }
        // Values are compared before writing, so importing the same flag again adds no update
        // entry.
        this::released.let {
            element.released?.let { released ->
                if (it.get() != released) {
                    updateInfos.add(UpdateInfo(it.name, it.get().toString(), released.toString()))
                    it.set(released)
                }
            }
        }
        this::startDate.let {
            element.startDate?.let { startDate ->
                if (it.get() != startDate) {
                    updateInfos.add(UpdateInfo(it.name, it.get().toString(), startDate.toString()))
                    it.set(startDate)
                }
            }
        }
    }

    override val XdProjectVersion.info get() = "[Version id:$xdId, name:$name, releaseDate:$releaseDate, startDate:$startDate, released:$released]"
    override val Version.hr get() = "[Version id:$id name:$name, releaseDate:$releaseDate, startDate:$startDate, released:$released]"
    override val elementEntityType get() = XdProjectVersion.entityType
}
