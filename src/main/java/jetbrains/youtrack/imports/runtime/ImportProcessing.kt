/*
 * Declares an empty marker interface for import processing.
 */
package jetbrains.youtrack.imports.runtime

interface ImportProcessing {
}
