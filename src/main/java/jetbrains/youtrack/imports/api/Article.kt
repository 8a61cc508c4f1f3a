package jetbrains.youtrack.imports.api

/**
 * A knowledge base article of the source with its fields and history.
 */
open class Article(
        id: String,
        key: String?,
        fields: Map<String, DocumentFieldValues>?,
        history: Iterable<HistoryItem>?
) : Document(id, key, fields, history) {
    /**
     * Prints every constructor value, including the fields map and the full history.
     */
    override fun toString(): String {
        return "Article(id=$id, key=$key, fields=$fields, history=$history)"
    }
}
