package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Client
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
         * Builds an indexed path label such as "history[3]" from a path and index.
         */
        private fun getIndexedHr(hr: String, index: Int) = "$hr[$index]"

        // Calls the JS function and maps each returned object to an issue with its fields and history
        override fun getIssues(projectInfo: ProjectInfo, after: DocumentInfo?, top: Int): Iterable<Issue>? {
            val methodName = "getIssues"
            val args = arrayOf(
                projectInfo.toJs(),
                after?.toJs(),
                top
            )

            // Human-readable path prefix used in every error and trace message below; the issue
            // prefix is built on it, e.g. "{Project with id=1  key=P}.{Issue with key P-2 and id
            // 2}".
            val projectHr = "{Project with id=${projectInfo.id}  key=${projectInfo.key}}"

            return callOptionalJs(methodName, *args)?.let { jsRes ->
                if (!jsRes.hasArrayElements()) {
                    throw createException(
                        null,
                        "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                        methodName, jsRes::class.qualifiedName ?: ""
                    )
                }
                // Nothing returned by the call, or a null result, leads to an empty list at the
                // end rather than to an error; only a non-array result throws.
                val issuesCountVal = jsRes.arraySize

                val res = mutableListOf<Value?>()
                // Indices are Long because the polyglot array size is a Long; an empty array
                // yields an empty list and no issues.
                for (i in 0L until issuesCountVal) {
                    val jsElem = jsRes.getArrayElement(i)
                    if (jsElem == null) {
                        res.add(null)
                    } else {
                        res += jsElem as? Value ?: throw createException(
                            null,
                            "JsClientAdapter.Call_to_{0}_one_of_returned_elements_has_unexpected_type_{1}",
                            methodName, jsElem::class.qualifiedName ?: ""
                        )
                    }
                }

                res
            }?.map {
                // Neither JS null nor undefined is accepted as an array element
                if (it is Value && it.isNull || it == null) {
                    throw createException(
                        null,
                        "JsClientAdapter.Call_to_{0}_returned_array_contains_{1}_values",
                        methodName, if (it == null) "null" else "undefined"
                    )
                }
                it as Value
            }?.map { jsIssue ->
                val key = jsIssue.getProperty("$projectHr.key", "string", String::class.java)
                val pureId = jsIssue.getProperty(
                    "$projectHr.id", "string|number", Long::class.java, String::class.java
                )

                val issueHr = "$projectHr.{${DocType.ISSUE.capitalized} with key $key and id $pureId}"

                importDocumentFieldsLogger.trace { "Reading ${DocType.ISSUE.capitalized} with key $key and id $pureId" }

                // The issue id falls back to the key, then to a required "id" string, so an issue
                // with no explicit id and no key fails here rather than later.
                val issueId = jsIssue.id(issueHr)
                    ?: key ?: jsIssue.requiredString("$projectHr.id")

                // Fields are optional: when absent the issue gets null fields, and each member
                // whose value is missing maps to a null value rather than being dropped.
                val issueFields = jsIssue.getProperty("$issueHr.fields", "object", Value::class.java)?.let { jsFields ->
                    (jsFields.memberKeys?.asSequence()?.map { fieldId ->
                        val jsField = jsFields.getMember(fieldId)
                        fieldId to (jsField?.let { transformIssueFieldValues("$issueHr.fields.$fieldId", it) })
                    }?.toMap())
                }

                val issueHistory =
                    jsIssue.getProperty("$issueHr.history", "array", Iterable::class.java)?.mapIndexed { ix, jsItem ->
                        val issueHistoryItemHr = "$issueHr.history[$ix]"

                        // Null history entries are rejected outright, unlike null issue elements
                        // which are only rejected after the whole array is collected.
                        if (jsItem == null) {
                            throw createException(null, "JsClientAdapter.{0}_contains_null_element(s)", issueHistoryItemHr)
                        }

                        when (jsItem) {
                            is Value -> (jsItem as Value)
                            else -> throw IllegalArgumentException(
                                "History item $issueHistoryItemHr type ${jsItem::class.qualifiedName} is unknown"
                            )
                        }.let { jsIssueHistoryItem ->
                            val issueHistoryItemId = jsIssueHistoryItem.getProperty("id", "string", String::class.java) ?: "?"
                            // Paths for the timestamp and field changes include the item id,
                            // falling back to "?" when the item has none, so an error points at a
                            // specific history entry.
                            val issueHistoryItemHrWithId = "$issueHr.{history[$ix] with id $issueHistoryItemId}"

                            // The timestamp is either a number or a string to be parsed
                            val timestamp = jsIssueHistoryItem.getRequiredProperty(
                                "$issueHistoryItemHrWithId.timestamp", "object", Any::class.java
                            ).let { timestampObject ->
                                when (timestampObject) {
                                    is Number -> timestampObject.toLong()
                                    else -> parseTimeStamp("$issueHistoryItemHr.timestamp", timestampObject.toString())
                                }
                            }
                            val author = jsIssueHistoryItem.getProperty(
                                "$issueHistoryItemHr.author", "object", Value::class.java
                            ).transformOptionalUser("$issueHistoryItemHr.author")
                            // Unlike author and fields, fieldChanges is required, so a history
                            // item without it fails instead of yielding an empty change set.
                            val fieldChanges = jsIssueHistoryItem.getRequiredProperty(
                                "$issueHistoryItemHr.fieldChanges", "object", Value::class.java
                            ).let { jsFieldChanges ->
                                jsFieldChanges.memberKeys.asSequence().map { fieldId ->
                                    val jsFieldValue = jsFieldChanges.getMember(fieldId)
                                    val fieldIdPath = "$issueHistoryItemHrWithId.fieldChanges.$fieldId"

                                    val removedValues = jsFieldValue
                                        .getProperty("$fieldIdPath.removedValues", "array|object", Value::class.java)
                                        ?.let {
                                            transformIssueFieldValues(
                                                "$fieldIdPath.removedValues", fieldIdPath, it
                                            )
                                        }
                                    val addedValues = jsFieldValue
                                        .getProperty("$fieldIdPath.addedValues", "array|object", Value::class.java)
                                        ?.let {
                                            transformIssueFieldValues(
                                                "$fieldIdPath.addedValues", fieldIdPath, it
                                            )
                                        }

                                    // A change that lists neither removed nor added values is
                                    // rejected; one side alone is accepted and the other stays
                                    // null.
                                    val fieldChange = when {
                                        removedValues == null && addedValues == null ->
                                            throw createException(
                                                null,
                                                "JsClientAdapter.{0}_enumerates_neither_removed_removedValues_nor_added_addedValues_values",
                                                fieldIdPath
                                            )
                                        else -> FieldChange(
                                            removedValues, addedValues
                                        )
                                    }

                                    fieldId to fieldChange
                                }.toMap()
                            }

                            HistoryItem(
                                jsIssueHistoryItem.id(issueHistoryItemHr),
                                author,
                                timestamp,
                                fieldChanges
                            )
                        }
                    }
                // The branch is fixed to ISSUE, so Article is never built on this path; the final
                // cast keeps the result type Issue for both branches.
                when (DocType.ISSUE) {
                    DocType.ISSUE -> Issue(
                        issueId,
                        key,
                        issueFields,
                        issueHistory
                    )
                    DocType.ARTICLE -> Article(
                        issueId, key ?: issueId, issueFields, issueHistory
                    )
                } as Issue
            } ?: emptyList()
        }

}
