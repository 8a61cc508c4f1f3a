/*
 * Kinds of project; Project uses DEFAULT unless told otherwise.
 */
package jetbrains.youtrack.imports.api

enum class ProjectType {
    DEFAULT, HELP_DESK
}
