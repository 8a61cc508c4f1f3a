/*
 * Rewrites the stored "password" value of each import configuration as a secret value. For each
 * configuration it gets the declaration, looks up the plugged data container on the effective
 * parent's entity, and acts only when the existing attribute is a plain string attribute. It then
 * clears that value and sets it again wrapped in SecretAttributeValue.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdPluggedDataContainer
import jetbrains.youtrack.scripts.persistent.XdPluggedStringAttribute
import jetbrains.youtrack.scripts.persistent.getEffectiveParent
import jetbrains.youtrack.scripts.sandbox.SecretAttributeValue
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull

class RefactoringPasswordAttributeToSecretAgain : XdRefactoring() {

    override fun apply() {
        for (configuration in XdImportConfiguration.all().asSequence()) {
            val declaration = configuration.findOrCreateParamDeclaration("password")

            // The value is read from and written to the effective parent's entity, not the
            // configuration's own entity.
            val entity = getEffectiveParent(configuration).entity

            val container = XdPluggedDataContainer.find(entity, declaration.plugin) ?: continue

            val existingAttribute = container.attributes
                .filter { it.declaration eq declaration }
                .firstOrNull()
            if (existingAttribute == null) continue
            // Attributes of any other class are left as they are.
            if (existingAttribute !is XdPluggedStringAttribute) continue

            val value = existingAttribute.value

            // Recreate an attribute with the same input.
            declaration.setValue(entity, null)
            declaration.setValue(entity, SecretAttributeValue(value))
        }
        markApplied()
    }
}
