/*
 * Lists the built-in fields that an imported issue or article can carry, each with its string id,
 * value type and flags. By default a field is optional, single-valued and issue-only, and each
 * entry overrides only the flags it needs. CREATED, AUTHOR and SUMMARY are the only required
 * fields. CONTENT and PARENT are the only article-only fields. Code matching by id must use
 * fieldId, which can differ from the constant name.
 */
package jetbrains.youtrack.imports.api

enum class PredefinedField(val fieldId: String,
                           val type: FieldType,
                           val required: Boolean = false,
                           val multi: Boolean = false,
                           val issueField: Boolean = true,
                           val articleField: Boolean = false) {
    /**
     * The positional true sets required, and articleField = true adds articles while issueField
     * keeps its default of true, so this field applies to both.
     */
    CREATED("created", FieldType.DATE_AND_TIME, true, articleField = true),
    AUTHOR("author", FieldType.USER, true, articleField = true),
    SUMMARY("summary", FieldType.STRING, true, articleField = true),
    DESCRIPTION("description", FieldType.TEXT),
    /**
     * With issueField = false and articleField = true, content is an article-only field, while
     * description stays issue-only.
     */
    CONTENT("content", FieldType.TEXT, issueField = false, articleField = true),
    UPDATED_BY("updatedBy", FieldType.USER, articleField = true),
    UPDATED("updated", FieldType.DATE_AND_TIME, articleField = true),
    RESOLVED("resolved", FieldType.DATE_AND_TIME),
    /**
     * The fieldId here is "unauthenticatedReporter", not the constant's name.
     */
    UNAUTHORIZED_REPORTER("unauthenticatedReporter", FieldType.BOOLEAN),
    LINKS("links", FieldType.LINK, multi = true),
    PARENT("parent", FieldType.PARENT, articleField = true, issueField = false),
    ATTACHMENTS("attachments", FieldType.ATTACHMENT, multi = true, articleField = true),
    COMMENTS("comments", FieldType.COMMENT, multi = true, articleField = true),
    WORK_ITEMS("workItems", FieldType.WORK_ITEM, multi = true),
    REFERENCES("references", FieldType.REFERENCE, multi = true, articleField = true),
    VISIBLE_TO_USERS("visibleToUsers", FieldType.USER, multi = true, articleField = true),
    VISIBLE_TO_GROUPS("visibleToGroups", FieldType.GROUP, multi = true, articleField = true),
    WATCHERS("watchers", FieldType.USER, multi = true, articleField = true),
    VOTERS("voters", FieldType.USER, multi = true),
    TAGS("tags", FieldType.TAG, multi = true, articleField = true),
    PROJECT("project", FieldType.PROJECT, articleField = true)
}
