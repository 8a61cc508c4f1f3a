package jetbrains.youtrack.imports.api

/**
 * What a history item knows of its author: the name, resolved to a User later.
 */
open class UserInfo(val name: String) {
    /**
     * Shows only the name, since nothing else is resolved yet.
     */
    override fun toString(): String {
        return "UserInfo(name=$name)"
    }
}
