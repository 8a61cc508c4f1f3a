/*
 * Moves the plugged attribute declarations of every plugin used by an import configuration between
 * the import configuration and umbrella plugin configuration entity types. A first pass rebinds
 * declarations on the import type to the umbrella type, deleting any whose plugin and name already
 * exist there. A second pass then places each declaration of those plugins by name: shared names
 * on the umbrella type, the rest on the import type. Only after both passes is the refactoring
 * marked applied.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdUmbrellaPluginConfiguration
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.firstOrNull
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.toList

/**
 * Binds import plugin configuration parameters to either import or umbrella import configurations
 */
class RefactoringRebindImportParametersDeclarations : XdRefactoring() {
    override fun apply() {
        // The distinct plugins referenced by import configurations are collected into a list so
        // the queries below can test membership with isIn.
        val importPlugins = XdImportConfiguration.all().mapDistinct {
            it.plugin
        }.toList()

        // Only declarations extending the import configuration type are handled here;
        // umbrella-bound declarations of the same plugins wait for the second pass.
        XdPluggedAttributeDeclaration.all().filter {
            it.plugin.isIn(importPlugins) and (it.extendedEntityType eq XdImportConfiguration.entityType)
        }.asSequence().forEach { declaration ->
            // there should never exist 2 plugged attrs with the same name on a single plugin -> we have to remove one of them anyway
            XdPluggedAttributeDeclaration.filter {
                (it.plugin eq declaration.plugin) and (it.name eq declaration.name) and (it.extendedEntityType.eq(XdUmbrellaPluginConfiguration.entityType))
            }.firstOrNull()?.let { duplicate ->
                logger.info {
                    "[$name] Deleting attribute declaration [${getInfo(declaration)}] name='${declaration.name}' " +
                            "duplicating [${duplicate.xdId}] bound to UmbrellaPluginConfiguration"
                }

                // A same-named declaration of this plugin already extends the umbrella type, so
                // the import-bound copy is deleted rather than rebound.
                declaration.delete()
            } ?: run {
                logger.info {
                    "[$name] Changing attribute declaration [${getInfo(declaration)}] name='${declaration.name}' " +
                            " declaration.extendedEntityType: ImportConfiguration -> UmbrellaPluginConfiguration"
                }

                // With no umbrella counterpart, this declaration itself becomes the umbrella-bound
                // one.
                declaration.extendedEntityType = XdUmbrellaPluginConfiguration.entityType
            }
        }

        // shared parameters of import plugins are bound to umbrella config, the rest to import config
        val importDeclarations = XdPluggedAttributeDeclaration.all().filter {
            // Unlike the first query, this one has no entity type condition, so declarations on
            // both types are visited.
            it.plugin.isIn(importPlugins)
        }.asSequence()
        importDeclarations.forEach { importAttributeDeclaration ->
            val attributeName = importAttributeDeclaration.name
            // A non-shared name that the first pass moved to the umbrella type is moved back to
            // the import type here.
            if (XdImportConfiguration.SHARED_PARAMETER_NAMES.contains(attributeName)) {
                importAttributeDeclaration.coerceToExtendedEntityType(XdUmbrellaPluginConfiguration.entityType)
            } else {
                importAttributeDeclaration.coerceToExtendedEntityType(XdImportConfiguration.entityType)
            }
        }
        markApplied()
    }

    private fun XdPluggedAttributeDeclaration.coerceToExtendedEntityType(entityType: String) {
        // Declarations already on the target type are neither logged nor written.
        if (extendedEntityType != entityType) {
            logger.info {
                "[${this@RefactoringRebindImportParametersDeclarations.name}] Changing attribute declaration [${getInfo(this)}] name='${this.name}' " +
                        " declaration.extendedEntityType: ${extendedEntityType} -> ${entityType}"
            }

            extendedEntityType = entityType
        }
    }

    /**
     * Builds a log label from the declaration id and the plugin id, joined by an underscore.
     */
    private fun getInfo(info: XdPluggedAttributeDeclaration): String = "${info.xdId}_${info.plugin.xdId}"
}
