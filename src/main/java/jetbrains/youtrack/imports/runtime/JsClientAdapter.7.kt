package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentFieldValues
import jetbrains.youtrack.imports.api.FieldChange
import jetbrains.youtrack.imports.api.HistoryItem
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserInfo
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.imports.runtime.handlers.transformOptionalUser
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import org.graalvm.polyglot.Value

class JsClientAdapter : Client {

    // Turns the array returned by the script function into documents with their field values and history.
    private inline fun <reified T : Document> getDocuments(
        docType: DocType,
        methodName: String,
        projectInfo: ProjectInfo,
        vararg args: Any?
    ): Iterable<T> {
        // The project label prefixes every property path so errors point to the exact project,
        // document and history entry.
        val projectHr = "{Project with id=${projectInfo.id}  key=${projectInfo.key}}"

        // A missing script function or a null result yields no documents rather than an error; any
        // non-array result is rejected.
        val nativeObjects = callOptionalJs(methodName, *args)?.let { result ->
            if (!result.hasArrayElements()) {
                throw createException(null, "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                    methodName, result::class.qualifiedName ?: "")
            }
            val list = ArrayList<Value?>()
            for (index in 0L until result.arraySize) {
                val elem = result.getArrayElement(index)
                // Null elements are kept at this stage so the check below can report them with the
                // method name instead of failing during conversion.
                if (elem == null) {
                    list.add(null)
                } else {
                    val value = elem as? Value
                        ?: throw createException(null,
                            "JsClientAdapter.Call_to_{0}_one_of_returned_elements_has_unexpected_type_{1}",
                            methodName, elem::class.qualifiedName ?: "")
                    list.add(value)
                }
            }
            list
        }?.map { v ->
            if (v == null || v.isNull) {
                throw createException(null, "JsClientAdapter.Call_to_{0}_returned_array_contains_{1}_values",
                    methodName, if (v == null) "null" else "undefined")
            }
            v
        } ?: return emptyList()

        return nativeObjects.map { issueObject ->
            val key = issueObject.getProperty("$projectHr.key", "string", String::class.java) as String?
            val pureId = issueObject.getProperty("$projectHr.id", "string|number", Long::class.java, String::class.java)
            val hrPath = "$projectHr.{${docType.capitalized} with key $key and id $pureId}"
            importDocumentFieldsLogger.trace { "Importing ${docType.capitalized} with key $key and id $pureId" }

            // The document id prefers the object's own id, then its key, and only then demands the
            // raw id property as a string, so a numeric-only id without key fails here.
            val id = issueObject.id(hrPath) ?: key ?: issueObject.requiredString("$projectHr.id")

            val fieldsObject = issueObject.getProperty("$hrPath.fields", "object", Value::class.java) as Value?
            val fields = fieldsObject?.memberKeys?.associateWith { fieldId ->
                fieldsObject.getMember(fieldId)?.let { fv ->
                    transformIssueFieldValues("$hrPath.fields.$fieldId", fv)
                }
            }

            val history = (issueObject.getProperty("$hrPath.history", "array", Iterable::class.java) as Iterable<*>?)
                ?.mapIndexed { index, historyItemObject ->
                    val itemHrPath = "$hrPath.history[$index]"
                    if (historyItemObject == null) {
                        throw createException(null, "JsClientAdapter.{0}_contains_null_element(s)", itemHrPath)
                    }
                    require(historyItemObject is Value) {
                        "History item $itemHrPath type ${historyItemObject::class.qualifiedName} is unknown"
                    }
                    // The history id is only used for readable error paths; "?" stands in when it
                    // is absent.
                    val historyItemId =
                        historyItemObject.getProperty("id", "string", String::class.java) as String? ?: "?"
                    val itemHrPathWithId = "$hrPath.{history[$index] with id $historyItemId}"

                    val timestampObject = historyItemObject.getRequiredProperty(
                        "$itemHrPathWithId.timestamp", "object", Any::class.java) as Any
                    // A numeric timestamp is taken as is; any other value is parsed from its
                    // string form, so both epoch numbers and text stamps are accepted.
                    val timestamp = (timestampObject as? Number)?.toLong()
                        ?: parseTimeStamp("$itemHrPath.timestamp", timestampObject.toString())

                    val authorObject =
                        historyItemObject.getProperty("$itemHrPath.author", "object", Value::class.java) as Value?
                    val author: User? = transformOptionalUser(authorObject, "$itemHrPath.author")

                    val fieldChangesObject = historyItemObject.getRequiredProperty(
                        "$itemHrPath.fieldChanges", "object", Value::class.java) as Value
                    // Field changes keep one entry per member key of the script object, so each
                    // field appears at most once per history item.
                    val fieldChanges = fieldChangesObject.memberKeys.associateWith { fieldId ->
                        val valuesObject = fieldChangesObject.getMember(fieldId)
                        val fieldChange = "$itemHrPathWithId.fieldChanges.$fieldId"
                        val removed = (valuesObject.getProperty("$fieldChange.removedValues", "array|object",
                            Value::class.java) as Value?)?.let {
                            transformIssueFieldValues("$fieldChange.removedValues", fieldChange, it)
                        }
                        val added = (valuesObject.getProperty("$fieldChange.addedValues", "array|object",
                            Value::class.java) as Value?)?.let {
                            transformIssueFieldValues("$fieldChange.addedValues", fieldChange, it)
                        }
                        // A field change must name removed values, added values or both; an entry
                        // with neither rejects the import.
                        if (removed == null && added == null) {
                            throw createException(null,
                                "JsClientAdapter.{0}_enumerates_neither_removed_removedValues_nor_added_addedValues_values",
                                fieldChange)
                        }
                        FieldChange(removed, added)
                    }

                    HistoryItem(historyItemObject.id(itemHrPath), author as UserInfo?, timestamp, fieldChanges)
                }

            val document: Document = when (docType) {
                DocType.ISSUE -> Issue(id, key, fields, history)
                // Articles always carry a key: when the script gives none, the document id is
                // reused as the key.
                DocType.ARTICLE -> Article(id, key ?: id, fields, history)
            }
            // The cast is unchecked at runtime, so callers must pair the document type with the
            // matching type parameter.
            document as T
        }
    }

    /**
     * For top-level field values the same path serves as both the value path and the field label.
     */
    private fun transformIssueFieldValues(fullPath: String, v: Value): DocumentFieldValues =
        transformIssueFieldValues(fullPath, fullPath, v)

}
