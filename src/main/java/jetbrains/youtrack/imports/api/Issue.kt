package jetbrains.youtrack.imports.api

/**
 * An issue of the source with its fields and history.
 */
open class Issue(
        id: String,
        key: String?,
        fields: Map<String, DocumentFieldValues>?,
        history: Iterable<HistoryItem>?
) : Document(id, key, fields, history) {
    /**
     * Same form as Article's, so the two differ only in the class name.
     */
    override fun toString(): String {
        return "Issue(id=$id, key=$key, fields=$fields, history=$history)"
    }
}
