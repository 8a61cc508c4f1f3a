/*
 * Sets the attribute type to SECRET on every "password" declaration whose plugin is used by at
 * least one import configuration, then marks the refactoring applied.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeDeclaration
import jetbrains.youtrack.scripts.persistent.XdPluggedAttributeType
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.filter
import kotlinx.dnq.query.mapDistinct
import kotlinx.dnq.query.toList

/**
 * Changes declarations of "password" parameter to SECRET type.
 */
class RefactoringPasswordParameterToSecretAgain : XdRefactoring() {

    override fun apply() {
        // The plugins are collected once and without duplicates, so the declaration filter below
        // can test membership with isIn.
        val importPlugins = XdImportConfiguration.all().mapDistinct { it.plugin }.toList()
        for (declaration in XdPluggedAttributeDeclaration.all().filter { it.plugin.isIn(importPlugins) and (it.name eq "password")}.asSequence()) {
            declaration.attributeType = XdPluggedAttributeType.SECRET
        }

        markApplied()
    }


}
