/*
 * Document kinds, each with a lowercase name used to build text forms.
 */
package jetbrains.youtrack.imports.runtime

enum class DocType(val typeName: String) {
    ISSUE("issue"),
    ARTICLE("article");

    /**
     * ISSUE gives "issues".
     */
    val plural get() = "${typeName}s"

    /**
     * ISSUE gives "Issue".
     */
    val capitalized get() = typeName.replaceFirstChar { it.titlecase() }
}
