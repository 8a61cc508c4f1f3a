/*
 * Registers, as a Spring component, the stub-to-snapshot and snapshot-to-stubs properties as type
 * extensions of the Xodus-DNQ entity model.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.imports.persistence.XdIssueImportSnapshot
import jetbrains.youtrack.imports.persistence.XdIssueLinkImportStub
import kotlin.reflect.KProperty1
import kotlinx.dnq.XdEntity
import kotlinx.dnq.XdModelPlugin
import org.springframework.stereotype.Component

@Component
class IssueLinkImportXdModelPlugin : XdModelPlugin {
    override val typeExtensions: List<KProperty1<out XdEntity, *>> get() {
        // The getter builds a fresh list on every read, listing both directions of the
        // stub–snapshot association.
        return listOf(
                XdIssueLinkImportStub::snapshot,
                XdIssueImportSnapshot::linkStubs
        )
    }
}
