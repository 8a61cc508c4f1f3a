/*
 * Enum bundle element whose id defaults to its name; it reports FieldType.ENUM and leaves other
 * state to BundleElement.
 */
package jetbrains.youtrack.imports.api

/**
 * Represents enum bundle element
 * @see [BundleElement]
 */
open class EnumElement(
        name: String,
        id: String = name,
        description: String? = null,
        archived: Boolean? = null
) : BundleElement(name, id, description, archived) {

    override val type = FieldType.ENUM

    /**
     * The text form omits id.
     */
    override fun toString(): String {
        return "EnumElement(name=$name, description=$description, archived=$archived, type=$type)"
    }
}
