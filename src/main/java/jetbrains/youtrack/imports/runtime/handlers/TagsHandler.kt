/*
 * Turns script-supplied tag objects into Tag records, resolves them to persistent project tags,
 * and then replaces a document's syncable tags with them. transformFromJs reads each polyglot
 * Value, processValues binds the resulting Tags to XdIssueTag entities and keeps them in
 * convertedValues, and setValuesToDocument applies that list to an issue or article. processValues
 * must therefore run before setValuesToDocument. The users and groups a tag refers to are
 * collected separately, and tags produce no history events.
 */
package jetbrains.youtrack.imports.runtime.handlers

import jetbrains.youtrack.core.persistent.XdProjectDocument
import jetbrains.youtrack.core.persistent.article.XdArticle
import jetbrains.youtrack.core.persistent.issue.XdIssue
import jetbrains.youtrack.core.persistent.issue.XdProject
import jetbrains.youtrack.imports.api.Tag
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.imports.runtime.EventHandler
import jetbrains.youtrack.imports.runtime.ImportBinderXdIssueTag
import jetbrains.youtrack.imports.runtime.id
import jetbrains.youtrack.imports.runtime.importDocumentFieldsLogger
import jetbrains.youtrack.persistent.XdIssueTag
import jetbrains.youtrack.persistent.tags
import jetbrains.youtrack.scripts.persistent.requiredString

import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asIterable

import org.graalvm.polyglot.Value

class TagsHandler : FieldHandler<Tag>("tags") {
    /**
     * Assigned only by processValues; because it is lateinit, reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var convertedValues: Iterable<XdIssueTag>

    override fun transformFromJs(value: Any, path: String): Tag {
        value as Value
        val name = value.requiredString("$path.name")
        // When the object has no id, the tag name is used as its id.
        return Tag(
            value.id(path) ?: name,
            name,
            transformOptionalUser(value.getMember("owner"), "$path.owner"),
            value.visibleToUsers(path),
            value.visibleToGroups(path),
            value.getDefaultVisibility(),
            value.optionalUsers("$path.editableByUsers"),
            value.optionalGroups("$path.editableByGroups"),
            value.optionalUsers("$path.usableByUsers"),
            value.optionalGroups("$path.usableByGroups")
        )
    }

    override fun processValues(values: Iterable<Tag>, project: XdProject) {
        convertedValues =
            values.mapNotNull { tag ->
                if (unforbid(tag.name).isNotBlank()) {
                    // A new binder is created for each tag, and it either finds the project's
                    // existing tag or creates one.
                    ImportBinderXdIssueTag(project).findOrCreateXdEntity(tag)
                } else {
                    importDocumentFieldsLogger.warn { "Tag name is empty after sanitizing, original name is ${tag.name}, skipping it" }
                    null
                }
            }
    }

    override fun setValuesToDocument(fieldHr: String, document: XdProjectDocument, isDocumentNew: Boolean) {
        if (document is XdIssue)
            // Documents that are neither issues nor articles are left untouched.
            tagIssue(document)
        else if (document is XdArticle)
            tagArticle(document)
    }

    private fun tagIssue(issue: XdIssue) {
        // Existing tags are removed before the imported set is added, so tags missing from the
        // import disappear, while private tags and the missing-attachment marker survive.
        issue.tags.filterVisibleTagsToSync().forEach { it.untagIssue(issue) }
        convertedValues.forEach { it.tagIssue(issue) }
    }

    private fun tagArticle(article: XdArticle) {
        article.tags.filterVisibleTagsToSync().forEach { it.untagArticle(article) }
        convertedValues.forEach { it.tagArticle(article) }
    }

    /**
     * Keeps only non-private tags whose name differs from
     * AttachmentsHandler.MISSING_ATTACHMENT_TAG_NAME; these are the tags an import may remove.
     */
    private fun XdQuery<out XdIssueTag>.filterVisibleTagsToSync() =
        asIterable().filter { !it.isPrivate && it.name != AttachmentsHandler.MISSING_ATTACHMENT_TAG_NAME }

    override fun asEventHandlers(
        path: String,
        document: XdProjectDocument,
        author: User?,
        timestamp: Long,
        addedValuesHandler: FieldHandler<*>
    ): List<EventHandler> {
        // Tag changes are never replayed as history events.
        return listOf()
    }

    /**
     * Duplicates are kept, so a user who is both owner and editor is listed twice.
     */
    override fun extractUsers(value: Tag): Iterable<User> {
        return mutableListOf<User>().apply {
            value.owner?.let { this.add(it) }
            value.visibleToUsers?.let { this.addAll(it) }
            value.editableByUsers?.let { this.addAll(it) }
            value.usableByUsers?.let { this.addAll(it) }
        }
    }

    override fun extractGroups(value: Tag): Iterable<UserGroup> {
        return mutableListOf<UserGroup>().apply {
            value.visibleToGroups?.let { this.addAll(it) }
            value.editableByGroups?.let { this.addAll(it) }
            value.usableByGroups?.let { this.addAll(it) }
        }
    }
}
