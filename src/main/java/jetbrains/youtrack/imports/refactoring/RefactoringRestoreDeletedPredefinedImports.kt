/*
 * Deletes the predefined package descriptor for each listed import package that has no plugin
 * installed under that name, then marks the refactoring applied. Names that have an installed
 * plugin, or that have no descriptor, are skipped.
 */
package jetbrains.youtrack.imports.refactoring

import jetbrains.youtrack.core.app.XdPlugin
import jetbrains.youtrack.refactoring.XdRefactoring
import jetbrains.youtrack.scripts.persistent.XdPredefinedPackageDescriptor

class RefactoringRestoreDeletedPredefinedImports : XdRefactoring() {
    override fun apply() {
        // These are the package names checked by the loop; being a set, each name is looked up
        // once.
        val imports = setOf(
            "@jetbrains/youtrack-jira-client",
            "@jetbrains/youtrack-github-issues-client",
            "@jetbrains/youtrack-mantis-issues-client",
            "@jetbrains/youtrack-redmine-client",
            "@jetbrains/youtrack-youtrack-client",
            "@jetbrains/youtrack-atlassian-utils",
            "@jetbrains/youtrack-confluence-client",
            "@jetbrains/youtrack-confluence-import-aux",
            "@jetbrains/youtrack-bugzilla-client",
            "@jetbrains/youtrack-gitlab-client",
            "@jetbrains/youtrack-zendesk-client",
            "@jetbrains/youtrack-monday-client",
            "@jetbrains/youtrack-spreadsheets-client",
            "@jetbrains/youtrack-wiki-to-markdown-converter",
            "@jetbrains/youtrack-space-client",
            "@jetbrains/youtrack-json-client",
            "@jetbrains/youtrack-demo-client"
        )
        for (importName in imports) {
            val plugin = XdPlugin.find(importName)
            // Only names with no registered plugin are handled, so an installed plugin keeps its
            // descriptor.
            if (plugin == null) {
                val preloadedImport = XdPredefinedPackageDescriptor.findByName(importName)
                // The lookup can return null when no descriptor exists under that name, and then
                // nothing is deleted.
                if (preloadedImport != null) {
                    preloadedImport.delete();
                }
            }
        }
        // The refactoring is recorded as applied only after every name in the set has been
        // checked.
        markApplied()
    }
}
