/*
 * A mutable list type holding projects to import.
 */
package jetbrains.youtrack.imports.plugin

class ProjectsToImport : ArrayList<ProjectToImport>()
