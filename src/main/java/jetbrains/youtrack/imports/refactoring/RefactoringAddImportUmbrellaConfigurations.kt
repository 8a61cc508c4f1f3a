/*
 * Gives every import configuration an umbrella parent configuration, then moves project
 * configurations that pointed at the import configuration under that umbrella. Import
 * configurations are walked once. A registry keyed by plugin and url value lasts for the whole
 * run, so configurations of one plugin with an equal url share one umbrella. Before the url is
 * read, a string attribute declaration for it is found or created for the plugin on the import
 * configuration type. The run ends with markApplied.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.refactoring.RefactoringUtil
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdAttributeScope
import jetbrains.youtrack.scripts.persistent.XdPluggedAttribute
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeStringType
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import jetbrains.youtrack.scripts.persistent.XdProjectPluginConfiguration
import jetbrains.youtrack.scripts.persistent.XdUmbrellaPluginConfiguration
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query

class RefactoringAddImportUmbrellaConfigurations : XdRefactoring() {
    override fun apply() {
        // Import configurations of one plugin sharing the same url get one common umbrella configuration
        val importConfigurationRegistry = LinkedHashMap<Pair<XdPlugin, String>, XdUmbrellaPluginConfiguration>()

        for (importConfig in XdImportConfiguration.all().asSequence()) {
            val plugin = importConfig.plugin

            // Declares the url parameter as a string attribute on import configurations of this
            // plugin, so that the getParameter call below can read it.
            XdPluggedAttributeDeclaration.findOrNew(plugin,
                XdImportConfiguration.entityType, UNIQUE_CONSTRAINT_PARAMETER,
                XdPluggedAttributeStringType.get() as XdPluggedAttributeType<*, XdPluggedAttribute<*>>)

            // The safe cast means a value that is not a String counts as no url, just like a
            // missing one.
            val url = importConfig.getParameter(UNIQUE_CONSTRAINT_PARAMETER) as? String
            // Configs with no url never share: each gets its own new umbrella. With a url, the
            // first config seen creates the umbrella and later ones of its plugin with the same url reuse it.
            val umbrellaConfig = if (url != null) {
                // Example: two configs of plugin P with url "a" and one with url "b" give two
                // umbrellas. The key includes the plugin, so equal urls under different plugins
                // stay apart.
                importConfigurationRegistry.getOrPut(plugin to url) {
                    XdUmbrellaPluginConfiguration.new(plugin)
                }
            } else XdUmbrellaPluginConfiguration.new(plugin)
            importConfig.parentConfiguration = umbrellaConfig
            importConfig.attributeScope = XdAttributeScope.IMPORT

            // Project configurations still pointing at this import config are moved to the
            // umbrella, so they and the import config end up sharing one parent.
            for (projectConfig in XdProjectPluginConfiguration.query(
                XdProjectPluginConfiguration::parentConfiguration eq importConfig
            ).asSequence()) {
                projectConfig.parentConfiguration = umbrellaConfig
            }

            RefactoringUtil.logger.info { "Added to import config [${importConfig.xdId}] an umbrella config [${umbrellaConfig.xdId}]" }
        }
        markApplied()
    }

    companion object {
        const val UNIQUE_CONSTRAINT_PARAMETER = "url"
    }
}
