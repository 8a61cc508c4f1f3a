/*
 * Describes one named step over an import cycle's references, which can report itself disabled for
 * a given cycle.
 */
package jetbrains.youtrack.imports.runtime.references

import jetbrains.youtrack.imports.persistence.XdImportCycle

interface ImportReferencesProcessor {
    val processName: String
    fun isDisabled(cycle: XdImportCycle): Boolean
    fun processReferences(cycle: XdImportCycle)

    /**
     * Falls back to processName unless an implementation overrides it.
     */
    val debugInfo: String get() = processName
}
