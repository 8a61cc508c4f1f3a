/*
 * Describes a named import step that does its work when execute is called.
 */
package jetbrains.youtrack.imports.runtime

interface ImportStage {
    val name: String

    fun execute()
}
