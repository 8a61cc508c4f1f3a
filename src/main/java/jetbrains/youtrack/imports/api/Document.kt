package jetbrains.youtrack.imports.api

/**
 * Main entity which can be imported to YouTrack. Represents crucial info
 * about object as well as its main fields and history.
 */
abstract class Document(
        id: String,
        key: String?,
        val fields: Map<String, DocumentFieldValues>?,
        val history: Iterable<HistoryItem>?
) : DocumentInfo(id, key) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact class match means a subclass instance never equals a parent instance, so equality
        // stays symmetric across the hierarchy.
        if (javaClass != other?.javaClass) return false
        if (!super.equals(other)) return false

        other as Document

        // Fields and history compare by their own equals, so two documents are equal only if both
        // collections implement value equality.
        if (fields != other.fields) return false
        if (history != other.history) return false

        return true
    }

    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + (fields?.hashCode() ?: 0)
        result = 31 * result + (history?.hashCode() ?: 0)
        return result
    }
}
