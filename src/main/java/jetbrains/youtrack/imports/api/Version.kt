/*
 * Describes a version as a bundle element, adding an optional release date, released flag and
 * start date. As with State, the id defaults to the name.
 */
package jetbrains.youtrack.imports.api

open class Version(
    name: String,
    id: String = name,
    description: String? = null,
    archived: Boolean? = null,
    val releaseDate: Long? = null,
    val released: Boolean? = null,
    val startDate: Long? = null
) : BundleElement(name, id, description, archived) {
    override val type = FieldType.VERSION

    override fun toString(): String {
        return "Version(name=$name, description=$description, archived=$archived, assembleDate=$releaseDate, type=$type, released=$released)"
    }
}
