/*
 * Adapts a JavaScript import script to the Client interface by calling the script's functions
 * through GraalVM polyglot Values and turning their results into Kotlin import models. Calls go
 * through callOptionalJs, which skips functions the script does not define, or through callJs,
 * which requires them. Returned JS arrays are checked element by element before conversion.
 * Projects, issues, articles, users and attachments are then read property by property. Readable
 * paths such as "{Project with id=… key=…}.fields[2]" are threaded through every step, so each
 * error names the exact script value that failed.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.isNotEmpty
import jetbrains.charisma.main.size
import jetbrains.youtrack.imports.api.Article
import jetbrains.youtrack.imports.api.Attachment
import jetbrains.youtrack.imports.api.AttachmentContentWithMetadata
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.Document
import jetbrains.youtrack.imports.api.DocumentFieldValue
import jetbrains.youtrack.imports.api.DocumentFieldValues
import jetbrains.youtrack.imports.api.DocumentFieldValuesStringPresentation
import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.api.EnumerableProjectField
import jetbrains.youtrack.imports.api.FieldChange
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.FloatFieldValue
import jetbrains.youtrack.imports.api.GroupProjectField
import jetbrains.youtrack.imports.api.HistoryItem
import jetbrains.youtrack.imports.api.IMPORT_USER
import jetbrains.youtrack.imports.api.Issue
import jetbrains.youtrack.imports.api.LinkType
import jetbrains.youtrack.imports.api.PeriodFieldValue
import jetbrains.youtrack.imports.api.PredefinedField
import jetbrains.youtrack.imports.api.Project
import jetbrains.youtrack.imports.api.ProjectField
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.ProjectType
import jetbrains.youtrack.imports.api.ServerInfo
import jetbrains.youtrack.imports.api.User
import jetbrains.youtrack.imports.api.UserGroup
import jetbrains.youtrack.imports.api.findType
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.parseTimeStamp
import jetbrains.youtrack.imports.runtime.handlers.FieldHandler
import jetbrains.youtrack.imports.runtime.handlers.LinksHandler
import jetbrains.youtrack.imports.runtime.handlers.transformAttachmentWithMetadataFromJS
import jetbrains.youtrack.imports.runtime.handlers.transformGroupFromJs
import jetbrains.youtrack.imports.runtime.handlers.transformOptionalUser
import jetbrains.youtrack.imports.runtime.handlers.transformRequiredUser
import jetbrains.youtrack.scripts.persistent.getBooleanProperty
import jetbrains.youtrack.scripts.persistent.getProperty
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import kotlin.reflect.KProperty1
import org.graalvm.polyglot.Value
import org.graalvm.polyglot.proxy.ProxyObject
import org.joda.time.Period

/** The script object's "id" property, as a string. */
fun Value.id(path: String): String? = string("$path.id")

// Client that delegates its calls to functions of a JavaScript import script.
// Wraps calls into a JavaScript client object: optional and required member calls,
// conversion of returned JS arrays into Kotlin lists, and building JS objects from properties.
class JsClientAdapter(private val clientObject: Value) : Client {
  // Central call path: every other script call ends here. It returns null when the function is
  // absent or when the call yields a null-like result, so callers can use ?: to supply a default.
  private fun callOptionalJs(functionName: String, vararg args: Any?): Value? {
    if (!clientObject.hasMember(functionName)) {
      importLogger.debug { "Function $functionName is not defined in the client, skipping" }
      return null
    }
    // A member that exists but cannot be invoked is a script error, not an optional omission, so
    // it throws instead of returning null.
    if (!clientObject.canInvokeMember(functionName)) {
      throw createException(null, "JsClientAdapter.Can_not_call_{0}_not_a_function", functionName)
    }
    // A Kotlin null and a null-like polyglot Value both become null here, so callers never see a
    // JS null or undefined Value from this method.
    val ret = clientObject.invokeMember(functionName, *args).let {
      if (it?.isNull != false) {
        null
      } else {
        it
      }
    }
    importLogger.trace { "$functionName returned $ret" }
    return ret
  }

  // Required variant: a missing member throws before the call. A defined function that returns
  // null-like still yields null through callOptionalJs.
  private fun callJs(functionName: String, vararg args: Any?): Any? {
    if (!clientObject.hasMember(functionName)) {
      throw createException(null, "JsClientAdapter.Can_not_call_{0}_not_a_function", functionName)
    }
    return callOptionalJs(functionName, *args)
  }

  // Array elements that are JS null/undefined are skipped; a non-array value becomes a single-element list
  private fun Value.asList(): Iterable<Value> = when {
    hasArrayElements() -> {
      buildList {
        for (index in 0L until arraySize) {
          getArrayElement(index).takeIf { !it.isNull }?.let { add(it) }
        }
      }
    }
    isNull -> emptyList()
    else -> listOf(this)
  }

  // Converts a raw call result into a list of T. A null result stays null, meaning "not provided".
  // Any non-array result throws with the function name and the runtime class in the message.
  private inline fun <reified T> asList(functionName: String, original: Any?): Iterable<T?>? {
    if (original == null) {
      return null
    }
    if (original is Value && original.hasArrayElements()) {
      return buildList<T?> {
        for (index in 0L until original.arraySize) {
          val elem = original.getArrayElement(index)
          if (elem == null) {
            add(null)
          } else {
            // Each element is cast with as? T, so an element that is not a T fails with the
            // element's class named rather than with a ClassCastException.
            val casted = elem as? T
                         ?: throw createException(
                             null,
                             "JsClientAdapter.Call_to_{0}_one_of_returned_elements_has_unexpected_type_{1}",
                             functionName, elem::class.qualifiedName ?: "")

            add(casted)
          }
        }
      }
    }
    // Reached for any non-null result without array elements, including a single object that
    // Value.asList would otherwise have wrapped.
    throw createException(null, "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                          functionName, original::class.qualifiedName ?: "")
  }

  // Rejects an array that contains a Kotlin null or a null-like Value. A Kotlin null is reported
  // as "null" and a null-like Value as "undefined". A null input passes through as null.
  private inline fun <T> asNoNulls(functionName: String, original: Iterable<T?>?) = original?.map {
    if (it is Value && it.isNull || it == null) {
      throw createException(null, "JsClientAdapter.Call_to_{0}_returned_array_contains_{1}_values",
                            functionName, if (it == null) "null" else "undefined")
    }
    it
  }

  // The four list helpers combine callJs or callOptionalJs with asList, and optionally with
  // asNoNulls. The NoNulls variants are the ones the public getters use.
  private inline fun <reified T> getList(functionName: String, vararg args: Any?) =
      asList<T>(functionName, callJs(functionName, *args))

  private inline fun <reified T> getListNoNulls(functionName: String, vararg args: Any?) =
      asNoNulls(functionName, getList<T?>(functionName, *args))

  private inline fun <reified T> getOptionalList(functionName: String, vararg args: Any?) =
      asList<T>(functionName, callOptionalJs(functionName, *args))

  private inline fun <reified T> getOptionalListNoNulls(functionName: String, vararg args: Any?) =
    asNoNulls(functionName, getOptionalList<T>(functionName, *args))

  // Builds a JS-visible object whose keys are the given property names. For example, passing
  // UserGroup::id and UserGroup::name yields {id, name} read from this instance.
  private inline fun <T> T.createJsRepresentation(
      vararg props: KProperty1<T, *>
  ): Value = Value.asValue(ProxyObject.fromMap(props.map { it.name to it.get(this) }.toMap()))

  // Entries from attribs are added after the property entries, so an attribute replaces a property
  // with the same name in the resulting map.
  private inline fun <T> T.createJsRepresentation(
      attribs: Map<String, Any?>, vararg props: KProperty1<T, *>
  ): Value = Value.asValue(ProxyObject.fromMap(
      props.map { it.name to it.get(this) }.toMap() + attribs
  ))

  // Optional hook. Its return value is ignored, and a script without prepareToImport is skipped
  // silently.
  override fun prepareToImport() {
    callOptionalJs("prepareToImport")
  }

    // Builds one ProjectField from a script field object. projectHr and projectFieldHr are used
    // only in messages. The field's type decides which ProjectField subclass is returned.
    private fun transformProjectField(fieldObject: Value, projectHr: String, projectFieldHr: String): ProjectField {
        val fieldName = fieldObject.requiredString("$projectFieldHr.name")
        val hrName = "$projectHr.{Field with name=$fieldName}"

        // The field id falls back to the field name, so a script can omit id and still get a
        // stable identifier.
        val fieldId = (fieldObject.id(hrName)) ?: fieldName
        val typeName = fieldObject.requiredString("$hrName.type")
        val type = findType(typeName) ?: throw createException(null, "JsClientAdapter.Field_{0}_has_unknown_type_{1}", hrName, typeName)
        // multiValue and isPrivate both default to false when absent.
        val multi = fieldObject.getBooleanProperty("multiValue") ?: false

        // Simple types cannot be multi-valued, so the combination is rejected before any field
        // object is built.
        if (multi && type.simple) {
            throw createException(null, "JsClientAdapter.{0}_is_of_type_{1}_and_can_not_have_multiple_values", hrName, typeName)
        }
        val isPrivate = fieldObject.getBooleanProperty("isPrivate") ?: false

        importDocumentFieldsLogger.trace { "$hrName: type $type ($typeName), multiValue=$multi" }

        // Predefined fields keep only their id, name, type and privacy, and multi is forced to
        // false. Any values the script lists are only logged.
        return if (findPredefinedField(fieldId) != null) {
            // values of predefined fields are not taken from the script
            fieldObject.getProperty<Iterable<*>>("$hrName.values")?.let {
                if (it.isNotEmpty()) {
                    importDocumentFieldsLogger.debug { "$hrName: values of predefined field $fieldId are ignored" }
                }
            }
            ProjectField(fieldId, fieldName, type, false, isPrivate)
        } else {
            when {
                // Simple types carry no value list, so the multi flag (already known to be false
                // here) is passed as false.
                type.simple -> ProjectField(fieldId, fieldName, type, false, isPrivate)
                type == FieldType.GROUP -> GroupProjectField(fieldId, fieldName, multi, isPrivate)
                else -> {
                    // Null values are filtered before indexing, so the index in the path counts
                    // only non-null values. For [a, null, b], b is reported as "...values[1]".
                    val values: Iterable<*>? = fieldObject.getProperty("$hrName.values")
                    val fieldHandler: FieldHandler<*> = getFieldHandler(fieldId, type)
                    val typedValues = values?.filterNotNull()?.mapIndexed { index, value ->
                        fieldHandler.transformFromJs(value, "$hrName[$index]")
                    }

                    EnumerableProjectField(fieldId, fieldName, type, multi, isPrivate, typedValues)
                }
            }
        }
    }

    // The project handed to script functions exposes only id, key and name.
    private fun ProjectInfo.toJs(): Value = Value.asValue(ProxyObject.fromMap(arrayOf<KProperty1<ProjectInfo, *>>(
            ProjectInfo::id,
            ProjectInfo::key,
            ProjectInfo::name).map { it.name to it.get(this) }.toMap()))

    // Documents handed to paging functions expose only id and key. The attachment call adds a type
    // attribute separately.
    private fun DocumentInfo.toJs(): Value = Value.asValue(ProxyObject.fromMap(arrayOf<KProperty1<DocumentInfo, *>>(
            DocumentInfo::id,
            DocumentInfo::key)
            .map { it.name to it.get(this) }.toMap()))

    // Reads a full project description. The script may enrich the requested ProjectInfo or omit
    // getProject entirely, in which case the request object itself is read back.
    override fun getProject(projectInfo: ProjectInfo): Project {
        val projectJs = projectInfo.toJs()
        // When the script returns nothing, projectJs is reused, so the id check below compares the
        // id with itself and passes.
        val projectObject: Value = callOptionalJs("getProject", projectJs) ?: projectJs

        val infoId = projectInfo.id
        val receivedId = projectObject.id("id")
        // The ids are compared ignoring case. A missing id in the returned object (receivedId
        // null) never equals the requested id, so it throws with "null" in the message.
        if (!infoId.equals(receivedId, true)) {
            throw createException(null, "JsClientAdapter.Project_returned_by_getProject_has_id_{0}_different_from_the_requested_one_{1}", infoId, receivedId.toString())
        }

        // Key and name fall back to the requested ProjectInfo values when the script leaves them
        // out.
        val key = projectObject.string("key") ?: projectInfo.key
        val name = projectObject.string("name") ?: projectInfo.name


        // projectHr uses the possibly script-supplied key, so later messages show the key the
        // script returned.
        val projectHr = "{Project with id=$infoId key=$key}"

        val archived = projectObject.getProperty<Boolean>("$projectHr.archived")
        // An absent lead, or one that transformOptionalUser maps to null, falls back to
        // IMPORT_USER.
        val lead = projectObject.getProperty<Value>("$projectHr.lead").let { transformOptionalUser(it, "$projectHr.lead") }
                ?: IMPORT_USER

        val fieldsHr = "$projectHr.fields"
        // Each member list (fields, admin and team users, agents, admin and team groups) defaults
        // to empty when absent. Every element is converted with its indexed path for messages.
        val fields = projectObject.getProperty<Iterable<Value>>(fieldsHr)
                ?.mapIndexed { index, fieldObject -> transformProjectField(fieldObject, projectHr, getIndexedHr(fieldsHr, index)) }
                ?: emptyList()

        val adminUsersHr = "$projectHr.adminUsers"
        val adminUsers = projectObject.getProperty<Iterable<Value>>(adminUsersHr)
                ?.mapIndexed { index, fieldObject -> transformRequiredUser(fieldObject, getIndexedHr(adminUsersHr, index)) }
                ?: emptyList()

        val teamUsersHr = "$projectHr.teamUsers"
        val teamUsers = projectObject.getProperty<Iterable<Value>>(teamUsersHr)
                ?.mapIndexed { index, fieldObject -> transformRequiredUser(fieldObject, getIndexedHr(teamUsersHr, index)) }
                ?: emptyList()

        val agentsHr = "$projectHr.agents"
        val agents = projectObject.getProperty<Iterable<Value>>(agentsHr)
                ?.mapIndexed { index, fieldObject -> transformRequiredUser(fieldObject, getIndexedHr(agentsHr, index)) }
                ?: emptyList()

        val adminGroupsHr = "$projectHr.adminGroups"
        val adminGroups = projectObject.getProperty<Iterable<Value>>(adminGroupsHr)
                ?.mapIndexed { index, fieldObject -> transformGroupFromJs(fieldObject, getIndexedHr(adminGroupsHr, index)) }
                ?: emptyList()

        val teamGroupsHr = "$projectHr.teamGroups"
        val teamGroups = projectObject.getProperty<Iterable<Value>>(teamGroupsHr)
                ?.mapIndexed { index, fieldObject -> transformGroupFromJs(fieldObject, getIndexedHr(teamGroupsHr, index)) }
                ?: emptyList()

        // The type name is matched against ProjectType names ignoring case. A name that matches
        // none makes first throw NoSuchElementException, and an absent type means DEFAULT.
        val type = projectObject.string("$projectHr.type")?.let { typeName ->
            ProjectType.values().first { it.name.equals(typeName, true) }
        } ?: ProjectType.DEFAULT

        val description = projectObject.string("$projectHr.description")

        // The constructor takes the lists in a different order than they are read here, so keep
        // positions aligned when adding parameters.
        return Project(infoId, key, name, description, archived, lead, fields, adminUsers, adminGroups, teamUsers, teamGroups, type, agents)
    }

        // Appends a zero-based index, for example "…adminUsers" and 2 give "…adminUsers[2]".
        private fun getIndexedHr(hr: String, index: Int) = "$hr[$index]"

        // Calls the JS function and maps each returned object to an issue with its fields and history
        override fun getIssues(projectInfo: ProjectInfo, after: DocumentInfo?, top: Int): Iterable<Issue>? {
            val methodName = "getIssues"
            // The arguments reach the script in this order: project {id, key, name}, the last
            // document of the previous page as {id, key} or null, and the page size.
            val args = arrayOf(
                projectInfo.toJs(),
                after?.toJs(),
                top
            )

            val projectHr = "{Project with id=${projectInfo.id}  key=${projectInfo.key}}"

            // A missing getIssues yields null here, which the final ?: turns into an empty list.
            // Any non-array result throws.
            return callOptionalJs(methodName, *args)?.let { jsRes ->
                if (!jsRes.hasArrayElements()) {
                    throw createException(
                        null,
                        "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                        methodName, jsRes::class.qualifiedName ?: ""
                    )
                }
                val issuesCountVal = jsRes.arraySize

                // The first pass only checks that each element is a Value and keeps nulls. Nulls
                // are then rejected by the following map, with the same messages as asNoNulls.
                val res = mutableListOf<Value?>()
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

                // The document id is resolved in order: the id property, then the key, then the id
                // read through requiredString.
                val issueId = jsIssue.id(issueHr)
                    ?: key ?: jsIssue.requiredString("$projectHr.id")

                // Each member of the fields object becomes a map entry keyed by the member name. A
                // null member becomes a null entry, and an absent fields object leaves the map
                // null.
                val issueFields = jsIssue.getProperty("$issueHr.fields", "object", Value::class.java)?.let { jsFields ->
                    (jsFields.memberKeys?.asSequence()?.map { fieldId ->
                        val jsField = jsFields.getMember(fieldId)
                        fieldId to (jsField?.let { transformIssueFieldValues("$issueHr.fields.$fieldId", it) })
                    }?.toMap())
                }

                // History is optional, but each element must be a non-null Value. A null is
                // reported with its index, and any other type raises IllegalArgumentException.
                val issueHistory =
                    jsIssue.getProperty("$issueHr.history", "array", Iterable::class.java)?.mapIndexed { ix, jsItem ->
                        val issueHistoryItemHr = "$issueHr.history[$ix]"

                        if (jsItem == null) {
                            throw createException(null, "JsClientAdapter.{0}_contains_null_element(s)", issueHistoryItemHr)
                        }

                        when (jsItem) {
                            is Value -> jsItem
                            else -> throw IllegalArgumentException(
                                "History item $issueHistoryItemHr type ${jsItem::class.qualifiedName} is unknown"
                            )
                        }.let { jsIssueHistoryItem ->
                            val issueHistoryItemId = jsIssueHistoryItem.getProperty("id", "string", String::class.java) ?: "?"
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
                            // The author is optional, and transformOptionalUser receives the raw
                            // property value, which may be null.
                            val author = jsIssueHistoryItem.getProperty(
                                "$issueHistoryItemHr.author", "object", Value::class.java
                            ).let { transformOptionalUser(it, "$issueHistoryItemHr.author") }
                            // fieldChanges is required and must be an object. Each member name is
                            // a field id, and its value holds removedValues and/or addedValues.
                            val fieldChanges = jsIssueHistoryItem.getRequiredProperty(
                                "$issueHistoryItemHr.fieldChanges", "object", Value::class.java
                            ).let { jsFieldChanges ->
                                jsFieldChanges.memberKeys.asSequence().map { fieldId ->
                                    val jsFieldValue = jsFieldChanges.getMember(fieldId)
                                    val fieldIdPath = "$issueHistoryItemHrWithId.fieldChanges.$fieldId"

                                    // fieldIdPath ends at the field id, which
                                    // transformIssueFieldValues uses to pick the predefined type
                                    // and the handler. fullPath ends at removedValues or
                                    // addedValues.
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

                                    // A change must list removed or added values. Either side
                                    // alone is accepted, and the missing side stays null in
                                    // FieldChange.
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
                // The selector is the constant ISSUE, so an Issue is built here. The key stays
                // nullable, unlike the Article branch.
                when (DocType.ISSUE) {
                    DocType.ISSUE -> Issue(
                        issueId,
                        key,
                        issueFields as Map<String, DocumentFieldValues>?,
                        issueHistory
                    )
                    DocType.ARTICLE -> Article(
                        issueId, key ?: issueId, issueFields as Map<String, DocumentFieldValues>?, issueHistory
                    )
                } as Issue
            } ?: emptyList()
        }

    // Same conversion as the other document readers. updatedAfter is passed to the script
    // unchanged, between the paging cursor and the page size.
    override fun getIssueUpdates(projectInfo: ProjectInfo, after: DocumentInfo?, updatedAfter: String, top: Int): Iterable<Issue>? {
        return getDocuments(DocType.ISSUE, "getIssueUpdates", projectInfo, projectInfo.toJs(), after?.toJs(),
                updatedAfter, top)
    }

    override fun getArticles(
        projectInfo: ProjectInfo,
        after: DocumentInfo?,
        top: Int
    ): Iterable<Article>? {
        // The docType argument must agree with T: the final as T is a checked cast because T is
        // reified, so a mismatch would throw ClassCastException.
        return getDocuments<Article>(
            DocType.ARTICLE,
            "getArticles",
            projectInfo,
            projectInfo.toJs(),
            if (after == null) null else after.toJs(),
            top
        )
    }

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

    // Generic form of the issue reading above, shared by issue updates, articles and article
    // updates. It validates the returned array, then maps each object to an Issue or Article with
    // fields and history.
    private inline fun <reified T : Document> getDocuments(
        docType: DocType,
        methodName: String,
        projectInfo: ProjectInfo,
        vararg arguments: Any?
    ): Iterable<T> {
        val messageGroupName = "{Project with id=${projectInfo.id}  key=${projectInfo.key}}"
        // As in getIssues, a script without the method yields null, which ends as an empty list.
        // The two passes first check element types, then reject null and undefined entries.
        val foreignDocs = callOptionalJs(methodName, *arguments).let { docs: Value? ->
            if (docs == null) {
                // the script doesn't implement the method
                null
            } else {
                if (!docs.hasArrayElements()) {
                    throw createException(
                        null,
                        "JsClientAdapter.Call_to_{0}_expected_an_array_got_{1}",
                        methodName,
                        docs::class.qualifiedName ?: ""
                    )
                }
                val result = java.util.ArrayList<Value?>()
                val length = docs.arraySize
                // arraySize is a Long, so this loop runs over a LongRange and indexes with Long
                // values.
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
        // Each document resolves its key, id, fields and history exactly as in getIssues, with
        // messages grouped under the project path.
        return foreignDocs?.map {
            val keyName = "key"
            val key = it.getProperty("${messageGroupName}.${keyName}", "string", String::class.java)
            val pureId = it.getProperty(
                "${messageGroupName}.id",
                "string|number",
                Long::class.java,
                String::class.java
            )
            val docMessageGroup =
                "${messageGroupName}.{${docType.capitalized} with key $key and id ${pureId}}"
            importDocumentFieldsLogger.trace { "Transforming $docType with key $key and id $pureId" }
            // The id resolves from the id property, then the key, then the id read through
            // requiredString. Articles later reuse this id as the key when the key is absent.
            val documentId = it.id(docMessageGroup)
                ?: key ?: it.requiredString("${messageGroupName}.id")
            // associateWith keeps every member name as a key, so a field whose member is null maps
            // to null rather than being dropped.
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
                            // A numeric timestamp is taken as a Long as-is, for example 1234.0
                            // becomes 1234. Anything else goes through its string form to
                            // parseTimeStamp.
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
                            val author = v.getProperty("$itemMessageGroup.author", "object", Value::class.java)
                                .let { transformOptionalUser(it, "${itemMessageGroup}.author") }
                            val fieldChanges = v.getRequiredProperty(
                                "$itemMessageGroup.fieldChanges",
                                "object",
                                Value::class.java
                            ).let { fieldChangesObject ->
                                fieldChangesObject.memberKeys.associateWith { fieldId ->
                                    val valuesObject = fieldChangesObject.getMember(fieldId)
                                    // The message group ends with the field id, and it is passed
                                    // as fieldIdPath so the last path segment selects the handler
                                    // and any predefined type.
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
            // Articles fall back to the document id for a missing key, while issues keep a null
            // key.
            when (docType) {
                DocType.ISSUE -> Issue(documentId, key, fields as Map<String, DocumentFieldValues>?, history)
                DocType.ARTICLE -> Article(documentId, key ?: documentId, fields as Map<String, DocumentFieldValues>?, history)
            } as T
        } ?: emptyList()
    }

    // For plain document fields the path already ends with the field id, so it serves as both the
    // message path and the field-id path.
    private fun transformIssueFieldValues(fullPath: String, v: Value): DocumentFieldValues =
        transformIssueFieldValues(fullPath, fullPath, v)

    // Converts a JavaScript field value (single value or array) into document field values;
    // all elements must be of the same kind (strings, numbers or typed objects).
    private fun transformIssueFieldValues(fullPath: String, fieldIdPath: String, v: Value): DocumentFieldValues {
        // Value.asList turns a scalar into a one-element list, an array into its non-null
        // elements, and a null-like value into an empty list.
        val listOfValues = v.asList()
        return when {
            // Empty input, such as [] or null, means the field has no values.
            listOfValues.isEmpty() -> DocumentFieldValue(emptyList())
            // A lone leading null also means "no values", but a null mixed with other values is
            // rejected here and in the next branch.
            listOfValues.first() == null -> when {
                listOfValues.size == 1 -> DocumentFieldValue(emptyList())
                else -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_presentation_null_and_something", fullPath)
            }
            listOfValues.any{ it == null } -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_presentation_null_and_something", fullPath)
            else -> {
                val listOfNonNulls = listOfValues.filterNotNull()
                // The first element decides how the whole list is read. Every later element must
                // be of the same kind, or a message naming both kinds is thrown.
                val first = listOfValues.first()!!
                when {
                    // All-string lists are kept as raw strings for later interpretation. A number
                    // or object among them throws.
                    first.isString -> DocumentFieldValuesStringPresentation(listOfNonNulls.map {
                        when {
                            it.isString -> it.asString()
                            it.isNumber -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_string_and_number", fullPath)
                            else -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_string_and_object", fullPath)
                        }
                    })
                    // Numbers become FloatFieldValue via asDouble. For example, [1, 2.5] becomes
                    // 1.0 and 2.5.
                    first.isNumber -> DocumentFieldValue(listOfNonNulls.map {
                        when {
                            it.isString -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_string_and_number", fullPath)
                            it.isNumber -> it
                            else -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_number_and_object", fullPath)
                        }
                    }.map {
                        FloatFieldValue(it.asDouble())
                    })
                    // A duration value is converted through asDuration into a Joda Period. Only
                    // the first element is read.
                    first.isDuration -> DocumentFieldValue(listOf(PeriodFieldValue(Period(first.asDuration()))))
                    else -> {
                        // Object values carry their own type name unless the field id is
                        // predefined, in which case the predefined type is used and the object's
                        // type property is not read.
                        val firstElementTypeName = transformIssueFieldValuesTypeName(
                                value = first,
                                fieldIdPath = fieldIdPath,
                                fullPath = fullPath)
                        // The first element's type name must resolve to a known FieldType. That
                        // type then selects the handler for every element.
                        val type: FieldType = findType(firstElementTypeName) ?: throw createException(null, "JsClientAdapter.Field_{0}_is_declared_to_be_of_unknown_type_{1}", fullPath, firstElementTypeName)
                        val transformedValues = listOfNonNulls.mapIndexed { index, value ->
                            when {
                                value.isString -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_string_and_object", fullPath)
                                value.isNumber -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_number_and_object", fullPath)
                                else -> {
                                    val typeName = transformIssueFieldValuesTypeName(
                                            value = value,
                                            fieldIdPath = fieldIdPath,
                                            fullPath = fullPath)
                                    // Type names are compared ignoring case. For example, "user"
                                    // and "User" match, while "user" and "group" throw.
                                    if (!typeName.equals(firstElementTypeName, true)) {
                                        throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_types_need_to_be_identical_found_{1}_and_{2}", fullPath, firstElementTypeName, typeName)
                                    }
                                    // The handler is looked up by the last segment of fieldIdPath,
                                    // which is the field id for both document fields and history
                                    // changes.
                                    getFieldHandler(fieldIdPath.substringAfterLast("."), type).transformFromJs(value, "$fullPath[$index]")
                                }
                            }
                        }
                        DocumentFieldValue(transformedValues)
                    }
                }
            }
        }
    }

    // Required: a missing getServerInfo throws in callJs, and a null result is not a Value, so it
    // throws with "null".
    override val serverInfo: ServerInfo get() {
        val infoObject = callJs("getServerInfo")
        if (infoObject !is Value) {
            throw createException(null, "JsClientAdapter.Unexpected_value_returned_by_getServerInfo_{0}", infoObject.toString())
        }
        // Both version and time are required, and a missing one fails before ServerInfo is built.
        val version = infoObject.getRequiredProperty("version", "string", String::class.java)
        val time = infoObject.requiredString("time")
        return ServerInfo(version, time)
    }

    // Optional: a script without getLinkTypes yields an empty list. Each element must be non-null
    // and is converted by LinksHandler with the function name as its message path.
    override val linkTypes: Iterable<LinkType>? get() = getOptionalListNoNulls<Value>("getLinkTypes")?.map { with(LinksHandler) { it.toLinkType("getLinkTypes") } } ?: emptyList()

    // getProjects is required, yet a null-like result still maps to an empty list. Each project
    // needs a key.
    override val projects: Iterable<ProjectInfo> get() = getListNoNulls<Value>("getProjects")?.map {
        val key = it.requiredString("getProjects.key")
        ProjectInfo(
                id = it.id("getProjects.{Project with key $key}") ?: key,
                key = key,
                name = it.string("getProjects.{Project with key $key}.name") ?: key
        )
    } ?: emptyList()

    // Optional paging over a group's members. A missing function gives an empty list, and each
    // returned element must be a user.
    override fun getUsers(group: UserGroup, skip: Int, top: Int): Iterable<User> {
        val functionName = "getUsers"
        return getOptionalListNoNulls<Value>(
          functionName,
          group.createJsRepresentation(UserGroup::id, UserGroup::name),
          skip,
          top
        )
          ?.map {
              // The message path repeats the call with its arguments, so a bad user points at the
              // exact page that produced it.
              transformRequiredUser(
                it,
                "getUsers({groupId:'${group.id}', groupName:'${group.name}'}, $skip, $top)"
              )
          } ?: emptyList()
    }

    // Required: the script receives project {id, key, name}, document {id, key, type} and
    // attachment {id, fileName, mimeType}, and must return content with metadata.
    override fun getAttachmentContent(
        project: ProjectInfo,
        document: DocumentInfo,
        attachment: Attachment,
    ): AttachmentContentWithMetadata {
        val functionName = "getAttachmentContent"
        return callJs(
          functionName,
          project.createJsRepresentation(ProjectInfo::id, ProjectInfo::key, ProjectInfo::name),
          document.createJsRepresentation(mapOf("type" to (if (document is Article) DocType.ARTICLE else DocType.ISSUE).typeName), DocumentInfo::id, DocumentInfo::key),
          attachment.createJsRepresentation(Attachment::id, Attachment::fileName, Attachment::mimeType)
        )
          ?.let { transformAttachmentWithMetadataFromJS(
            it as Value,
            "Attachment with id ${attachment.id} and  filename ${attachment.fileName}"
          ) }
          ?: throw createException(
          null,
          "JsClientAdapter.No_content_for_attachment_with_id_{0}_and_file_name_{1}",
          attachment.id, attachment.fileName
          )
    }

    // Unlike the other list getters, a missing function returns null here rather than an empty
    // list. Each element is kept as its toString form.
    override fun getTimestampFormats(): Iterable<String>? {
        val functionName = "getTimestampFormats"
        return getOptionalListNoNulls<Any>(
          functionName
        )
          ?.map { it.toString() }
    }

    // A missing function or a null-like result means no delay (0). A non-numeric result fails
    // inside asLong.
    override fun getTimeIntervalDelay(): Long {
        return callOptionalJs(
          "getTimeIntervalDelay"
        )
          ?.asLong()
          ?: 0
    }

    // Returns the Value's string form, or null when the function is missing or returns null-like.
    override fun getUserTimeZoneId(): String? {
        return callOptionalJs(
          "getUserTimeZoneId"
        )
          ?.toString()
    }

    companion object {
        /**
         * Maps each predefined field id to its type name. If two predefined fields shared an id,
         * associate would keep the later one.
         */
        private val PREDEFINED_FIELD_TYPES = PredefinedField.values().associate { it.fieldId to it.type.typeName }

        // A predefined type for the last segment of the field id wins over the type given by the script
        private fun transformIssueFieldValuesTypeName(value: Value, fieldIdPath: String, fullPath: String) =
          PREDEFINED_FIELD_TYPES[fieldIdPath.substringAfterLast(".")]
            ?: value.requiredString("$fullPath.type")
    }
}
