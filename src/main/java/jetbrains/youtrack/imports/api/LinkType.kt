/*
 * Describes an identifiable link type, naming both link directions.
 */
package jetbrains.youtrack.imports.api

data class LinkType(override val id: String, val name: String, val sourceToTarget: String, val targetToSource: String) : Identifiable
