/*
 * Pairs a document key with a location string as one value.
 */
package jetbrains.youtrack.imports.runtime

internal data class LocationDescriptor(val docKey: String, val location: String)
