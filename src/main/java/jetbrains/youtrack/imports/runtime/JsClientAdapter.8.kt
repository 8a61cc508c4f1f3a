package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.main.isEmpty
import jetbrains.charisma.main.size
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.imports.api.DocumentFieldValue
import jetbrains.youtrack.imports.api.DocumentFieldValues
import jetbrains.youtrack.imports.api.DocumentFieldValuesStringPresentation
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.FloatFieldValue
import jetbrains.youtrack.imports.api.LinkType
import jetbrains.youtrack.imports.api.PeriodFieldValue
import jetbrains.youtrack.imports.api.ProjectInfo
import jetbrains.youtrack.imports.api.ServerInfo
import jetbrains.youtrack.imports.api.findType
import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.runtime.handlers.LinksHandler
import jetbrains.youtrack.scripts.persistent.getRequiredProperty
import jetbrains.youtrack.scripts.persistent.requiredString
import jetbrains.youtrack.scripts.persistent.string
import org.graalvm.polyglot.Value
import org.joda.time.Period

class JsClientAdapter : Client {

    // Converts a JavaScript field value (single value or array) into document field values;
    // all elements must be of the same kind (strings, numbers or typed objects).
    private fun transformIssueFieldValues(fullPath: String, fieldIdPath: String, v: Value): DocumentFieldValues {
        val listOfValues = v.asList()
        return when {
            // An empty array means the field has no value; it is stored as an empty value list
            // rather than rejected.
            listOfValues.isEmpty() -> DocumentFieldValue(emptyList())
            // A single null is accepted as "no value"; a null followed by anything else is
            // rejected with the same error as a null later in the list.
            listOfValues.first() == null -> when {
                listOfValues.size == 1 -> DocumentFieldValue(emptyList())
                else -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_presentation_null_and_something", fullPath)
            }
            listOfValues.any{ it == null } -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_presentation_null_and_something", fullPath)
            else -> {
                val listOfNonNulls = listOfValues.filterNotNull()
                // Safe to assert non-null: an earlier branch throws if any element is null, so
                // listOfNonNulls holds the same elements as listOfValues.
                val first = listOfValues.first()!!
                when {
                    // The first element fixes the kind for the whole list; every later element
                    // must match it, and each mismatch has its own error.
                    first.isString -> DocumentFieldValuesStringPresentation(listOfNonNulls.map {
                        when {
                            it.isString -> it.asString()
                            it.isNumber -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_string_and_number", fullPath)
                            else -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_string_and_object", fullPath)
                        }
                    })
                    first.isNumber -> DocumentFieldValue(listOfNonNulls.map {
                        when {
                            it.isString -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_string_and_number", fullPath)
                            it.isNumber -> it
                            else -> throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_number_and_object", fullPath)
                        }
                    }.map {
                        FloatFieldValue(it.asDouble())
                    })
                    // Only the first element is converted for durations; any further elements are
                    // dropped without a check.
                    first.isDuration -> DocumentFieldValue(listOf(PeriodFieldValue(Period(first.asDuration()))))
                    else -> {
                        val firstElementTypeName = transformIssueFieldValuesTypeName(
                                value = first,
                                fieldIdPath = fieldIdPath,
                                fullPath = fullPath)
                        // The type name comes from the first element, and every later element must
                        // carry the same name, compared ignoring case, before its handler runs.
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
                                    if (!typeName.equals(firstElementTypeName, true)) {
                                        throw createException(null, "JsClientAdapter.Incorrect_issue_field_{0}_types_need_to_be_identical_found_{1}_and_{2}", fullPath, firstElementTypeName, typeName)
                                    }
                                    // The handler is chosen by the last segment of fieldIdPath, so
                                    // "a.b.c" uses "c". Each element's error path gets its index
                                    // appended, as in "field[2]".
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

    override fun getServerInfo(): ServerInfo {
        val infoObject = callJs("getServerInfo")
        // callJs can return something other than a polyglot Value; that case is reported together
        // with the returned object.
        if (infoObject !is Value) {
            throw createException(null, "JsClientAdapter.Unexpected_value_returned_by_getServerInfo_{0}", infoObject)
        }
        val version = infoObject.getRequiredProperty("version", "string", String::class.java)
        val time = infoObject.requiredString("time")
        return ServerInfo(version, time)
    }

    /**
     * A missing list from the script yields an empty list, so this never actually returns null.
     */
    override fun getLinkTypes(): Iterable<LinkType>? = getOptionalListNoNulls<Value>("getLinkTypes")?.map { LinksHandler.toLinkType(it, "getLinkTypes") } ?: emptyList()

    override fun getProjects(): Iterable<ProjectInfo> = getListNoNulls<Value>("getProjects")?.map {
        val key = it.requiredString("getProjects.key")
        ProjectInfo(
                id = it.id("getProjects.{Project with key $key}") ?: key,
                key = key,
                name = it.string("getProjects.{Project with key $key}.name") ?: key
        )
    } ?: emptyList()

}
