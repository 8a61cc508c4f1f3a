package jetbrains.youtrack.imports.runtime

/**
 * Finds the entity bound to an imported value, or creates and binds one.
 */
interface ImportBinder<in F, out T> {
    /**
     * null means the value is not bound, such as a document of another project.
     */
    fun findOrCreateXdEntity(value: F): T?
}
