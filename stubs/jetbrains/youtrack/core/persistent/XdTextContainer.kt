// Stand-in for the host's text container: an entity with a markdown or wiki text.
package jetbrains.youtrack.core.persistent

interface XdTextContainer {
    /** The text that references in it are resolved in. */
    var markupText: String?
    var usesMarkdown: Boolean
}
