/*
 * Holds a document's id and optional key; equality and hashing use both values and require the
 * exact same runtime class, so a subclass never equals a plain DocumentInfo.
 */
package jetbrains.youtrack.imports.api

/**
 * Class used to represent base information about document: its id and key
 */
open class DocumentInfo(override val id: String, val key: String?) : Identifiable {
    /**
     * Falls back to id when key is null, e.g. id "42" with no key yields "42".
     */
    val notNullKey: String
        get() = key ?: id

    override fun toString(): String {
        return "DocumentInfo(id=$id, key=$key)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DocumentInfo

        if (id != other.id) return false
        if (key != other.key) return false

        return true
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + (key?.hashCode() ?: 0)
        return result
    }
}
