/*
 * Describes one build entry in a bundle and adds an optional assembly date. As in BundleElement,
 * the id defaults to the name.
 */
package jetbrains.youtrack.imports.api

open class Build(name: String, id: String = name, description: String? = null, archived: Boolean? = null, val assembleDate: Long? = null) : BundleElement(name, id, description, archived) {
    override val type: FieldType = FieldType.BUILD

    override fun toString(): String {
        return "Build(name=$name, description=$description, archived=$archived, assembleDate=$assembleDate, type=$type)"
    }


}
