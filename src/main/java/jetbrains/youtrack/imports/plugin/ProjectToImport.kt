/*
 * Pairs a project id with the id shown for it.
 */
package jetbrains.youtrack.imports.plugin

data class ProjectToImport(val id: String, val presentationId: String)
