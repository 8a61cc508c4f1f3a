// Stand-in for the host's predefined fields: the names of the fields every issue has, which custom fields may not take.
package jetbrains.charisma.keyword

class PredefinedFieldService {
    private val names = listOf(
        "project", "summary", "description", "reporter", "created", "updated", "updater", "resolved",
        "issue id", "comments", "attachments", "links", "tags", "votes", "voters", "watchers", "visible to",
        "commenter", "comment", "has", "sort by", "by", "in", "for", "me"
    )

    fun isPredefinedFieldName(name: String): Boolean = names.any { it.equals(name.trim(), ignoreCase = true) }

    fun getAllPredefinedFieldNames(): MutableCollection<String> = names.toMutableList()
}

val predefinedFieldService = PredefinedFieldService()
