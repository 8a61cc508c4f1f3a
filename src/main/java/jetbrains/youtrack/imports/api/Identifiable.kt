package jetbrains.youtrack.imports.api

/**
 * Anything the source identifies by a string id.
 */
interface Identifiable {
    /**
     * Kept as a string, whatever form the source gives its ids.
     */
    val id: String
}
