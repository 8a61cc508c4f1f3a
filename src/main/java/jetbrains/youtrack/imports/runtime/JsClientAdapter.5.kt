package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.FieldChange
import jetbrains.youtrack.imports.api.HistoryItem
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.imports.runtime.handlers.transformOptionalUser
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import org.graalvm.polyglot.Value

class JsClientAdapter : Client {

    override fun getArticles(
        projectInfo: ProjectInfo,
        after: DocumentInfo?,
        top: Int
    ): Iterable<Article>? {
        return getDocuments<Article>(
            DocType.ARTICLE,
            "getArticles",
            projectInfo,
            toJs(projectInfo),
            if (after == null) null else toJs(after),
            top
        )
    }

    // Calls the script function and converts every returned object into a document
    // with its field values and change history.
    private inline fun <reified T : Document> getDocuments(
        docType: DocType,
        methodName: String,
        projectInfo: ProjectInfo,
        vararg args: Any?
    ): Iterable<T> {
        // Human-readable prefix used in every property path so errors point at the project, e.g.
        // "{Project with id=1  key=DEMO}".
        val projectHr = "{Project with id=${projectInfo.id}  key=${projectInfo.key}}"
        val result = callOptionalJs(methodName, *args)
        // A null result means the script returned nothing, which yields an empty list instead of
        // an error; any non-array result is rejected below.
        val nativeObjects = if (result == null) {
            null
        } else {
            if (!result.hasArrayElements()) {
                throw createException(
                    null,
                    "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                    methodName,
                    result::class.qualifiedName ?: ""
                )
            }
            (0L until result.arraySize).map { index -> result.getArrayElement(index) }
        }
            // Both null and undefined entries are rejected
            ?.map {
                // A Kotlin null means the element came back absent, while isNull covers a JS null
                // or undefined; both abort the whole call rather than skipping the entry.
                if (it == null || it.isNull) {
                    throw createException(
                        null,
                        "JsClientAdapter.Call_to_{0}_returned_array_contains_{1}_values",
                        methodName,
                        if (it == null) "null" else "undefined"
                    )
                }
                it
            }
            ?: return emptyList()
        return nativeObjects.map { issueObject ->
            val key = issueObject.getProperty(
                "$projectHr.key",
                "string",
                String::class.java
            )
            val pureId = issueObject.getProperty(
                "$projectHr.id",
                "string|number",
                Long::class.java,
                String::class.java
            )
            // Extends the project path with this document, so nested errors read as project,
            // document, then field.
            val hrPath =
                "$projectHr.{${docType.capitalized} with key $key and id $pureId}"
            importDocumentFieldsLogger.trace { DocumentFieldsLog.JsClientAdapterGetDocuments(docType, key, pureId) }
            // The document id comes from the object's own id first, then its key, and only then is
            // "id" re-read as a required string, so a document with neither id nor key fails here.
            val id = issueObject.id(hrPath) ?: key ?: issueObject.requiredString("$projectHr.id")
            val fieldsObject = issueObject.getProperty("$hrPath.fields", "object", Value::class.java)
            // Fields are optional; a missing fields object leaves fields null rather than empty.
            val fields = fieldsObject?.memberKeys?.associateWith { fieldId ->
                val fieldValue = fieldsObject.getMember(fieldId)
                fieldValue?.let { v ->
                    transformIssueFieldValues("$hrPath.fields.$fieldId", v)
                }
            }
            val history = issueObject.getProperty("$hrPath.history", "array", Iterable::class.java)
                ?.mapIndexed { i, historyItemObject ->
                    val itemHrPath = "$hrPath.history[$i]"
                    // Null elements and non-Value elements are reported separately so the message
                    // tells a JS null apart from an unexpected host type.
                    if (historyItemObject == null) {
                        throw createException(null, "JsClientAdapter.{0}_contains_null_element(s)", itemHrPath)
                    }
                    if (historyItemObject !is Value) {
                        throw IllegalArgumentException(
                            "History item $itemHrPath type ${historyItemObject::class.qualifiedName} is unknown"
                        )
                    }
                    // The id only labels error paths, so a missing one falls back to "?" instead
                    // of failing.
                    val historyItemId = historyItemObject.getProperty("id", "string", String::class.java) ?: "?"
                    val itemHrPathWithId = "$hrPath.{history[$i] with id $historyItemId}"
                    val timestamp = historyItemObject.getRequiredProperty(
                        "$itemHrPathWithId.timestamp",
                        "object",
                        Any::class.java
                    ).let {
                        (it as? Number)?.toLong() ?: parseTimeStamp("$itemHrPath.timestamp", it.toString())
                    }
                    // The author is optional and converted through the shared user transform.
                    val author = historyItemObject.getProperty("$itemHrPath.author", "object", Value::class.java)
                        .transformOptionalUser("$itemHrPath.author")
                    val fieldChangesObject = historyItemObject.getRequiredProperty(
                        "$itemHrPath.fieldChanges",
                        "object",
                        Value::class.java
                    )
                    val fieldChanges = fieldChangesObject.memberKeys.associateWith { fieldId ->
                        val valuesObject = fieldChangesObject.getMember(fieldId)
                        val fieldChange = "$itemHrPathWithId.fieldChanges.$fieldId"
                        val removedValues = valuesObject.getProperty(
                            "$fieldChange.removedValues",
                            "array|object",
                            Value::class.java
                        )?.let {
                            transformIssueFieldValues("$fieldChange.removedValues", fieldChange, it)
                        }
                        val addedValues = valuesObject.getProperty(
                            "$fieldChange.addedValues",
                            "array|object",
                            Value::class.java
                        )?.let {
                            transformIssueFieldValues("$fieldChange.addedValues", fieldChange, it)
                        }
                        // A change must list removed or added values; an entry with both missing
                        // carries no change and fails the import.
                        if (removedValues == null && addedValues == null) {
                            throw createException(
                                null,
                                "JsClientAdapter.{0}_enumerates_neither_removed_removedValues_nor_added_addedValues_values",
                                fieldChange
                            )
                        }
                        FieldChange(
                            removedValues = removedValues,
                            addedValues = addedValues
                        )
                    }
                    HistoryItem(
                        historyItemObject.id(itemHrPath),
                        author,
                        timestamp,
                        fieldChanges
                    )
                }
            val document = when (docType) {
                DocType.ISSUE -> Issue(id, key, fields, history)
                // An article without a key reuses its id as the key, while an issue keeps a null
                // key.
                DocType.ARTICLE -> Article(
                    id,
                    key ?: id,
                    fields,
                    history
                )
            }
            // The cast is unchecked at runtime beyond reified T; the caller must pass a docType
            // matching T or a ClassCastException follows.
            document as T
        }
    }
}
