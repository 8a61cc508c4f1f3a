package jetbrains.youtrack.imports.runtime

/**
 * Handles the issue description under the name "description".
 */
class DescriptionHandler : AbstractDescriptionHandler("description")
