/*
 * Common base for named bundle entries; the id defaults to the name.
 */
package jetbrains.youtrack.imports.api

abstract class BundleElement(val name: String, override val id: String = name, val description: String? = null, val archived: Boolean? = null) : FieldValue, Identifiable
