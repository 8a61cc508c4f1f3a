/*
 * A bundle element that can carry an owning user. Its id defaults to the name, and its field type
 * is always OWNED.
 */
package jetbrains.youtrack.imports.api

open class OwnedValue(name: String, id: String = name, description: String? = null,
                      archived: Boolean? = null, val owner: User? = null)
    : BundleElement(name, id, description, archived) {
    override val type = FieldType.OWNED

    override fun toString(): String {
        return "OwnedValue(name=$name, description=$description, archived=$archived, owner=$owner, type=$type)"
    }
}
