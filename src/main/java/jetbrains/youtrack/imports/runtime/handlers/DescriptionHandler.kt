/*
 * Binds the shared description handling to the field named description.
 */
package jetbrains.youtrack.imports.runtime.handlers

class DescriptionHandler : AbstractDescriptionHandler("description")
