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

    /**
     * Returns issues changed after updatedAfter, at most top of them, continuing after the given
     * document when one is passed.
     */
    override fun getIssueUpdates(projectInfo: ProjectInfo, after: DocumentInfo?, updatedAfter: String, top: Int): Iterable<Issue>? {
        return getDocuments(projectInfo, DocType.ISSUE, "getIssueUpdates") {
            callOptionalJs("getIssueUpdates", projectInfo.toJs(), after?.toJs(),
                updatedAfter, top)
        }
    }

    // Calls the client, requires an array without null or undefined elements
    // and converts every element into a document of the given type.
    private inline fun <reified T : Document> getDocuments(
        projectInfo: ProjectInfo,
        docType: DocType,
        methodName: String,
        callClient: () -> Value?
    ): Iterable<T> {
        // Human readable prefix for every error path, e.g. "{Project with id=12  key=DEMO}.key".
        val projectHr = "{Project with id=${projectInfo.id}" + "  key=${projectInfo.key}}"
        // A null result from the client yields an empty list, not an error.
        return callClient()?.let { v ->
            if (!v.hasArrayElements()) {
                throw createException(null, "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                    methodName, v::class.qualifiedName ?: "")
            }
            // Undefined elements are recorded as null so the next step can reject them together
            // with JS null values and report which kind was found.
            val result: MutableList<Any?> = ArrayList()
            (0 until v.arraySize).forEach { i ->
                v.getArrayElement(i)?.let { x -> result.add(x) } ?: run { result.add(null) }
            }
            result
        }?.map { x ->
            if (x is Value && x.isNull || x == null) {
                throw createException(null, "JsClientAdapter.Call_to_{0}_returned_array_contains_{1}_values",
                    methodName, if (x == null) "null" else "undefined")
            }
            x
        }?.map { x ->

            val issueObject = x as Value

            val key = issueObject.getProperty("$projectHr.key", "string", String::class.java)
            val pureId = issueObject.getProperty("$projectHr.id", "string|number", Long::class.java, String::class.java)
            val hrPath = "$projectHr.{${docType.capitalized} with key $key and id $pureId}"

            importDocumentFieldsLogger.trace { "Transforming hash of ${docType.capitalized.lowercase()} $key(id=$pureId)" }

            // Prefers the object's own id, then the key, and only then insists on the raw "id"
            // property, so a document with neither an id nor a key fails here with that path.
            val id = issueObject.id(hrPath) ?: key ?: issueObject.requiredString("$projectHr.id")

            val fieldsObject = issueObject.getProperty("$hrPath.fields", "object", Value::class.java)
            // Each member of "fields" maps to its transformed values; a member whose value is
            // missing maps to null.
            val fields = fieldsObject?.memberKeys?.associateWith { fid ->
                fieldsObject.getMember(fid)?.let { one ->
                    transformIssueFieldValues("$hrPath.fields.$fid", one)
                }
            }
            val history = issueObject.getProperty("$hrPath.history", "array", Iterable::class.java)?.mapIndexed { i, historyObject ->

                historyObject ?: throw createException(null, "JsClientAdapter.{0}_contains_null_element(s)", "$hrPath.history[$i]")
                // Elements that are not polyglot Values cannot be read for members and are
                // rejected.
                val historyItemObject = historyObject as? Value ?: throw IllegalArgumentException("History item $hrPath.history[$i] type ${historyObject::class.qualifiedName} is unknown")

                val hrPathHistoryItem = "$hrPath.history[$i]"
                // The id is optional here and only labels error paths; "?" stands in when it is
                // absent.
                val historyItemId = historyItemObject.getProperty("id", "string", String::class.java) ?: "?"
                val hrPathHistoryItemWithId = "$hrPath.{history[$i] with id $historyItemId}"
                val timestampObject = historyItemObject.getRequiredProperty("$hrPathHistoryItemWithId.timestamp", "object", Any::class.java)
                // A numeric timestamp is taken as is; any other value is parsed from its string
                // form and reported under the history item's path if parsing fails.
                val timestamp = when (timestampObject) {
                    is Number -> timestampObject.toLong()
                    else -> parseTimeStamp("$hrPathHistoryItem.timestamp", timestampObject.toString())
                }
                val authorObject = historyItemObject.getProperty("$hrPathHistoryItem.author", "object", Value::class.java)
                val author = authorObject.transformOptionalUser("$hrPathHistoryItem.author")

                val fieldChanges = historyItemObject.getRequiredProperty("$hrPathHistoryItem.fieldChanges", "object", Value::class.java).let { v ->
                    v.memberKeys.associateWith { fid ->
                        val values = v.getMember(fid)

                        val hrIssueHistoryFieldChange = "$hrPathHistoryItemWithId.fieldChanges.$fid"
                        val removedValues = values.getProperty("$hrIssueHistoryFieldChange.removedValues", "array|object", Value::class.java)?.let {
                            transformIssueFieldValues("$hrIssueHistoryFieldChange.removedValues", hrIssueHistoryFieldChange, it)
                        }
                        val addedValues = values.getProperty("$hrIssueHistoryFieldChange.addedValues", "array|object", Value::class.java)?.let {
                            transformIssueFieldValues("$hrIssueHistoryFieldChange.addedValues", hrIssueHistoryFieldChange, it)
                        }
                        // A field change must name at least one side; an entry with only
                        // removedValues or only addedValues is accepted.
                        if (removedValues == null && addedValues == null) {
                            throw createException(null, "JsClientAdapter.{0}_enumerates_neither_removed_removedValues_nor_added_addedValues_values", hrIssueHistoryFieldChange)
                        }
                        FieldChange(removedValues, addedValues)
                    }
                }
                // The history item's id is read again with the plain index path, so it may differ
                // from the label used above.
                HistoryItem(historyItemObject.id(hrPathHistoryItem), author, timestamp, fieldChanges)
            }
            when (docType) {
                DocType.ISSUE -> Issue(id, key, fields, history)
                // Articles fall back to the id when no key was given, while issues keep a null
                // key.
                DocType.ARTICLE -> Article(id, key ?: id, fields, history)
            } as T
        } ?: emptyList()
    }
}
