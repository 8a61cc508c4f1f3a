// Stand-in for the host's project field whose values come from a bundle (enum, state, version, build, owned).
package jetbrains.charisma.customfields.complex.common

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdBundle
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import kotlinx.dnq.link.OnDeletePolicy
import kotlinx.dnq.xdLink0_N
import kotlinx.dnq.xdLink1

class XdBundleProjectCustomField(entity: Entity) : XdProjectCustomField(entity) {
    companion object : XdNaturalEntityType<XdBundleProjectCustomField>()

    private var fieldBundle: XdBundle by xdLink1(XdBundle, dbPropertyName = "bundle", onDelete = OnDeletePolicy.CASCADE)

    override var bundle: XdFieldBundle<*>
        get() = fieldBundle as XdFieldBundle<*>
        set(value) {
            fieldBundle = value
        }
    override val defaultValues by xdLink0_N(XdField)
}
