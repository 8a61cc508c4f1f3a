/*
 * Defines the source system an import reads from, plus shared constants and a type lookup. An
 * implementation must supply server info, projects, pages of users by group, attachment content,
 * pages of issues and articles, and link types. The remaining methods have defaults: no issue or
 * article updates, no extra timestamp formats, zero delay and no time zone. Issue and article
 * pages are selected by an after document and a top count.
 */
package jetbrains.youtrack.imports.api

interface Client {
    val serverInfo: ServerInfo
    val projects: Iterable<ProjectInfo>

    fun getUsers(group: UserGroup, skip: Int, top: Int): Iterable<User>
    fun getAttachmentContent(project: ProjectInfo, document: DocumentInfo, attachment: Attachment): AttachmentContentWithMetadata

    fun prepareToImport() {}

    fun getIssues(projectInfo: ProjectInfo, after: DocumentInfo?, top: Int): Iterable<Issue>?
    val linkTypes: Iterable<LinkType>?

    fun getProject(projectInfo: ProjectInfo): Project {
        // By default a project is built from the info's id, key and name, together with
        // IMPORT_USER and an empty list.
        return Project(projectInfo.id, projectInfo.key, projectInfo.name, null, null, IMPORT_USER, listOf())
    }

    fun getIssueUpdates(projectInfo: ProjectInfo, after: DocumentInfo?, updatedAfter: String, top: Int): Iterable<Issue>? {
        // The default returns null, not an empty list.
        return null
    }

    fun getTimestampFormats(): Iterable<String>? {
        return listOf()
    }

    fun getTimeIntervalDelay(): Long {
        return 0
    }

    fun getUserTimeZoneId(): String? {
        return null
    }

    fun getArticles(projectInfo: ProjectInfo, after: DocumentInfo?, top: Int): Iterable<Article>?
    fun getArticleUpdates(projectInfo: ProjectInfo, after: DocumentInfo?, updatedAfter: String, top: Int): Iterable<Article>? {
        return null
    }

    companion object {
        /**
         * These patterns cover, in order: date-time with milliseconds and a zone, date-time with
         * milliseconds only, and date only.
         */
        val DEFAULT_TIME_FORMATS = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd")
    }
}

val IMPORT_USER = User("IMPORT_USER", "IMPORT_USER")

val DUMB_ID = "111"

val ALL_USERS_GROUP = UserGroup("<ALL_USERS>", "<ALL_USERS>")

fun findType(typeName: String): FieldType? {
    // The name "date and time" maps directly to DATE_AND_TIME. Any other name gets the first
    // FieldType whose typeName equals it, or null if none matches.
    return if (typeName == "date and time") FieldType.DATE_AND_TIME
    else FieldType.values().firstOrNull { it.typeName == typeName }
}
