/*
 * Deletes the entry named minify-whitespace-replace from the named plugin, then marks the
 * refactoring applied. A missing plugin or entry is simply skipped.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import kotlinx.dnq.query.toList

class RefactoringDeleteMinifyWhitespaceReplaceScript : XdRefactoring() {
    override fun apply() {
        XdPlugin.find("@jetbrains/youtrack-confluence-import-aux")?.entries?.toList()?.firstOrNull {
            it.name == "minify-whitespace-replace"
        }?.delete()
        markApplied()
    }
}
