package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentFieldValues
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

internal class JsClientAdapter : Client {

    /**
     * The script's getArticleUpdates receives the project, the last seen document or null, the
     * updatedAfter text and the top count, and must return an array of documents.
     */
    override fun getArticleUpdates(
        projectInfo: ProjectInfo,
        after: DocumentInfo?,
        updatedAfter: String,
        top: Int,
    ): Iterable<Article>? {
        return getDocuments(
            DocType.ARTICLE,
            "getArticleUpdates",
            projectInfo,
            projectInfo.toJs(),
            if (after != null) after.toJs() else null,
            updatedAfter,
            top
        )
    }

    private inline fun <reified T : Document> getDocuments(
        docType: DocType,
        methodName: String,
        projectInfo: ProjectInfo,
        vararg arguments: Any?
    ): Iterable<T> {
        // This group name prefixes every property path in error messages, so a failure points to
        // the project and then to the document, the history item and the field.
        val messageGroupName = "{Project with id=${projectInfo.id}  key=${projectInfo.key}}"
        // A null result from callOptionalJs means the script does not define the method, and the
        // whole call then yields an empty list rather than failing.
        val foreignDocs = callOptionalJs(methodName, *arguments).let { docs: Value? ->
            if (docs == null) {
                // the script doesn't implement the method
                null
            } else {
                // Anything other than an array-like value, including a single object, is rejected
                // before the elements are read.
                if (!docs.hasArrayElements()) {
                    throw createException(
                        null,
                        "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                        methodName,
                        docs::class.qualifiedName ?: ""
                    )
                }
                // Null elements are kept at this stage so that the next pass can report them with
                // the method name.
                val result = java.util.ArrayList<Value?>()
                val length = docs.arraySize
                for (i in 0 until length) {
                    val docObject = docs.getArrayElement(i)
                    if (docObject == null) {
                        result.add(null)
                    } else {
                        if (docObject !is Value) {
                            throw createException(
                                null,
                                "JsClientAdapter.Call_to_{0}_one_of_returned_elements_has_unexpected_type_{1}",
                                methodName,
                                docObject::class.qualifiedName ?: ""
                            )
                        }
                        result.add(docObject)
                    }
                }
                result
            }
        }.let { objects: List<Any?>? ->
            if (objects != null) {
                val result = java.util.ArrayList<Value>()
                for (it in objects) {
                    // A null Kotlin reference and a polyglot Value that is null both stop the
                    // whole import with an error, so one bad element fails the batch instead of
                    // being skipped.
                    if (it is Value && it.isNull || it == null) {
                        throw createException(
                            null,
                            "JsClientAdapter.Call_to_{0}_returned_array_contains_{1}_values",
                            methodName,
                            if (it == null) "null" else "undefined"
                        )
                    }
                    result.add(it as Value)
                }
                result
            } else {
                null
            }
        }
        // Every element is turned into an Issue or an Article according to docType; the unchecked
        // cast to T holds only when the caller's T matches docType.
        return foreignDocs?.map {
            val keyName = "key"
            val key = it.getProperty("${messageGroupName}.${keyName}", "string", String::class.java)
            val pureId = it.getProperty(
                "${messageGroupName}.id",
                "string|number",
                Long::class.java,
                String::class.java
            )
            // The key and id are read before this group name is built so that messages for fields
            // and history name the document; a missing key or id shows up as "null" here.
            val docMessageGroup =
                "${messageGroupName}.{${docType.capitalized} with key $key and id ${pureId}}"
            importDocumentFieldsLogger.trace { "Transforming $docType with key $key and id $pureId" }
            // The document id is taken from the script's id first, then the key, then a required
            // string "id"; the last step throws when none is present.
            val documentId = it.id(docMessageGroup)
                ?: key ?: it.requiredString("${messageGroupName}.id")
            // A document without a fields object gets null fields, not an empty map; a field whose
            // member is null maps to null.
            val fields: Map<String, DocumentFieldValues?>? = it.getProperty(
                "${docMessageGroup}.fields",
                "object",
                Value::class.java
            )?.let { fieldsObject ->
                fieldsObject.memberKeys?.associateWith { fieldId: String ->
                    val fieldValue = fieldsObject.getMember(fieldId)
                    fieldValue?.let { v ->
                        transformIssueFieldValues("${docMessageGroup}.fields.${fieldId}", v)
                    }
                }
            }
            // A missing history property gives null history; a null item inside the array is an
            // error.
            val history = it.getProperty("$docMessageGroup.history", "array", Iterable::class.java)
                ?.mapIndexed { idx, v: Any? ->
                    val itemMessageGroup = "${docMessageGroup}.history[${idx}]"
                    when (v) {
                        null -> throw createException(
                            null,
                            "JsClientAdapter.{0}_contains_null_element(s)",
                            itemMessageGroup
                        )
                        is Value -> {
                            val changeId =
                                (v.getProperty("id", "string", String::class.java) ?: "?")
                            val itemMessageGroupWithId =
                                "${docMessageGroup}.{history[${idx}] with id ${changeId}}"
                            val timestamp = v.getRequiredProperty(
                                "$itemMessageGroupWithId.timestamp",
                                "object",
                                Any::class.java
                            ).let { timestamp: Any? ->
                                (timestamp as? Number)?.toLong() ?: parseTimeStamp(
                                    "${itemMessageGroup}.timestamp",
                                    timestamp.toString()
                                )
                            }
                            // The author is optional; transformOptionalUser receives a null Value
                            // when the property is absent.
                            val author = v.getProperty("$itemMessageGroup.author", "object", Value::class.java)
                                .transformOptionalUser("${itemMessageGroup}.author")
                            val fieldChanges = v.getRequiredProperty(
                                "$itemMessageGroup.fieldChanges",
                                "object",
                                Value::class.java
                            ).let { fieldChangesObject ->
                                fieldChangesObject.memberKeys.associateWith { fieldId ->
                                    val valuesObject = fieldChangesObject.getMember(fieldId)
                                    val fieldChangeMessageGroup =
                                        "$itemMessageGroupWithId.fieldChanges.${fieldId}"
                                    val removedValues = valuesObject.getProperty(
                                        "$fieldChangeMessageGroup.removedValues",
                                        "array|object",
                                        Value::class.java
                                    )?.let { removed ->
                                        transformIssueFieldValues(
                                            "$fieldChangeMessageGroup.removedValues",
                                            fieldChangeMessageGroup,
                                            removed
                                        )
                                    }
                                    val addedValues = valuesObject.getProperty(
                                        "$fieldChangeMessageGroup.addedValues",
                                        "array|object",
                                        Value::class.java
                                    )?.let { added ->
                                        transformIssueFieldValues(
                                            "$fieldChangeMessageGroup.addedValues",
                                            fieldChangeMessageGroup,
                                            added
                                        )
                                    }
                                    // A field change that names neither removedValues nor
                                    // addedValues is rejected, so every FieldChange carries at
                                    // least one side.
                                    if (removedValues == null && addedValues == null) {
                                        throw createException(
                                            null,
                                            "JsClientAdapter.{0}_enumerates_neither_removed_removedValues_nor_added_addedValues_values",
                                            fieldChangeMessageGroup
                                        )
                                    }
                                    FieldChange(removedValues, addedValues)
                                }
                            }
                            HistoryItem(
                                v.id(itemMessageGroup),
                                author,
                                timestamp,
                                fieldChanges
                            )
                        }
                        else -> throw IllegalArgumentException("History item ${itemMessageGroup} type ${v::class.qualifiedName} is unknown")
                    }
                }
            when (docType) {
                DocType.ISSUE -> Issue(documentId, key, fields, history)
                // An article with no key falls back to its document id as the key; an issue keeps
                // a null key.
                DocType.ARTICLE -> Article(documentId, key ?: documentId, fields, history)
            } as T
        } ?: emptyList()
    }
}
