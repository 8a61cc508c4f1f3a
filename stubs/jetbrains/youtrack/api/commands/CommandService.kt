// Stand-in for the host's command service: parses and applies a small command language to an issue (tag, untag, vote, unvote, star, unstar).
package jetbrains.youtrack.api.commands

import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.user.XdUser
import jetbrains.youtrack.core.security.loggedInUserOrNull
import jetbrains.youtrack.persistent.XdIssueTag

class ParsedCommand(private val actions: List<() -> Unit>, val errors: List<String>) {
    fun hasErrors(): Boolean = errors.isNotEmpty()

    /** Applies the command; `notify` is accepted for the host's form, no notifications are sent. */
    fun execute(notify: Boolean) {
        check(!hasErrors()) { "The command has errors: $errors" }
        actions.forEach { it() }
    }
}

class CommandService {
    /** Words of the command: `tag NAME`, `untag NAME`, `vote`, `unvote`, `star`, `unstar`, done as the logged-in user. */
    fun parse(command: String, issue: XdIssue): ParsedCommand {
        val words = command.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val actions = mutableListOf<() -> Unit>()
        val errors = mutableListOf<String>()
        val user: XdUser? = loggedInUserOrNull
        if (user == null) errors += "No user is logged in"
        var i = 0
        while (i < words.size && user != null) {
            val word = words[i++]
            when (word.lowercase()) {
                "tag", "untag" -> {
                    val name = words.getOrNull(i++)
                    if (name == null) errors += "'$word' needs a tag name"
                    else if (word.equals("tag", true)) actions += { XdIssueTag.getTag(user, name, true)!!.tagIssue(issue) }
                    else actions += { XdIssueTag.find(user, name)?.untagIssue(issue) }
                }
                "vote" -> actions += { issue.voters.add(user) }
                "unvote" -> actions += { issue.voters.remove(user) }
                "star" -> actions += { issue.watchers.add(user) }
                "unstar" -> actions += { issue.watchers.remove(user) }
                else -> errors += "Unknown command '$word'"
            }
        }
        return ParsedCommand(actions, errors)
    }
}

val commandService = CommandService()
