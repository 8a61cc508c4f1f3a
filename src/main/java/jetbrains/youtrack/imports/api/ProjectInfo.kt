/*
 * Minimal project identity of id, key and name, extended by Project.
 */
package jetbrains.youtrack.imports.api

open class ProjectInfo(override val id: String, val key: String, val name: String) : Identifiable {
    override fun toString(): String {
        return "ProjectInfo(id=$id, key=$key, name=$name)"
    }
}
