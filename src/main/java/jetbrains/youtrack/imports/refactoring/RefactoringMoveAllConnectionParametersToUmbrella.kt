/*
 * Moves shared connection parameters from each import configuration onto its umbrella parent. For
 * each import configuration whose effective parent is a different umbrella configuration, every
 * name in SHARED_PARAMETER_NAMES is declared as a string attribute on both entity types for the
 * plugin. Its value is then cleared from the import configuration and copied to the umbrella,
 * unless the umbrella already has it.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeStringType
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import jetbrains.youtrack.scripts.persistent.XdUmbrellaPluginConfiguration
import jetbrains.youtrack.scripts.persistent.getEffectiveParent
import kotlinx.dnq.query.asSequence

class RefactoringMoveAllConnectionParametersToUmbrella : XdRefactoring() {
    override fun apply() {
        for (importConfig in XdImportConfiguration.all().asSequence()) {
            val umbrellaConfig = importConfig.getEffectiveParent()
            // Configs whose effective parent is themselves, or is not an umbrella, are left
            // untouched.
            if (umbrellaConfig != importConfig && umbrellaConfig is XdUmbrellaPluginConfiguration) {
                moveConnectionParameters(importConfig, umbrellaConfig)
            }
        }

        markApplied()
    }

    private fun moveConnectionParameters(importConfig: XdImportConfiguration, umbrellaConfig: XdUmbrellaPluginConfiguration) {
        val plugin = importConfig.plugin
        XdImportConfiguration.SHARED_PARAMETER_NAMES.forEach { name ->
            XdPluggedAttributeDeclaration.findOrNew(plugin,
                XdUmbrellaPluginConfiguration.entityType, name,
                XdPluggedAttributeStringType.get() as XdPluggedAttributeType<*, XdPluggedAttribute<*>>)
            XdPluggedAttributeDeclaration.findOrNew(plugin,
                XdImportConfiguration.entityType, name,
                XdPluggedAttributeStringType.get() as XdPluggedAttributeType<*, XdPluggedAttribute<*>>)
            moveParameter(name, importConfig, umbrellaConfig)
        }
    }

    private fun moveParameter(name: String, from: XdImportConfiguration, to: XdUmbrellaPluginConfiguration) {
        // A null parameter is skipped. The import config's value is cleared even when the umbrella
        // already holds one. So when two configs share an umbrella, the first one processed keeps
        // its value there and the second one's value is dropped.
        from.getParameter(name)?.let { value ->
            from.findAttributeDeclaration(name)?.setValue(from, null)
            if (!to.hasParameter(name)) {
                to.setParameter(name, value)
            }
        }
    }
}
