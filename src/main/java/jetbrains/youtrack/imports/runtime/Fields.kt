/*
 * Picks the handler that processes an imported field and defines the field name sets used to check
 * imports. An id that matches a predefined field, ignoring case, gets that field's own handler,
 * built with a no-argument constructor. Any other field gets a handler chosen by its type, built
 * with the field id as its only constructor argument. The type table is checked once when it is
 * initialized. Helper functions turn field types into type strings and map a project field back to
 * its type.
 */
package jetbrains.youtrack.imports.runtime

import mu.KLogging
import java.util.Locale
import jetbrains.charisma.customfields.persistence.XdCustomFieldPrototype
import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.youtrack.imports.api.FieldType
import jetbrains.youtrack.imports.api.FieldValue
import jetbrains.youtrack.imports.api.PredefinedField
import jetbrains.youtrack.imports.api.findType
import jetbrains.youtrack.imports.runtime.handlers.BuildFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.CustomFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.DateFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.DateTimeFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.EnumFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.FieldHandler
import jetbrains.youtrack.imports.runtime.handlers.FloatFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.GroupFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.IntegerFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.OwnedFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.PER_FIELD_HANDLERS
import jetbrains.youtrack.imports.runtime.handlers.PeriodFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.StateFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.StringFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.TextFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.UserFieldHandler
import jetbrains.youtrack.imports.runtime.handlers.VersionFieldHandler
import kotlin.reflect.KClass

typealias FieldId = String

internal class Fields : ImportProcessing {
    companion object : KLogging()
}

/**
 * Lowercased ids of required predefined issue fields, for comparing names without regard to case.
 */
val REQUIRED_ISSUE_FIELD_NAMES_LOWERCASED: Set<String> =
    PredefinedField.values()
        .filter { it.issueField }
        .filter { it.required }
        .map { it.fieldId.lowercase(Locale.ROOT) }
        .toSet()

/**
 * "project" is added here only, so it is missing from the required article set below.
 */
val PREDEFINED_ARTICLE_FIELD_NAMES_LOWERCASED: Set<String> =
    PredefinedField.values()
        .filter { it.articleField }
        .map { it.fieldId.lowercase(Locale.ROOT) }.toSet() + setOf("project")

/**
 * Required predefined article fields, lowercased, without the extra "project" entry.
 */
val REQUIRED_ARTICLE_FIELD_NAMES_LOWERCASED: Set<String> =
    PredefinedField.values()
        .filter { it.articleField }
        .filter { it.required }
        .map { it.fieldId.lowercase(Locale.ROOT) }.toSet()

val PER_TYPE_HANDLERS: Map<FieldType, KClass<out CustomFieldHandler<*, *>>> = mapOf(
    FieldType.USER to UserFieldHandler::class,
    FieldType.GROUP to GroupFieldHandler::class,
    FieldType.BUILD to BuildFieldHandler::class,
    FieldType.ENUM to EnumFieldHandler::class,
    FieldType.OWNED to OwnedFieldHandler::class,
    FieldType.STATE to StateFieldHandler::class,
    FieldType.VERSION to VersionFieldHandler::class,
    FieldType.STRING to StringFieldHandler::class,
    FieldType.TEXT to TextFieldHandler::class,
    FieldType.INTEGER to IntegerFieldHandler::class,
    FieldType.FLOAT to FloatFieldHandler::class,
    FieldType.DATE to DateFieldHandler::class,
    FieldType.DATE_AND_TIME to DateTimeFieldHandler::class,
    FieldType.PERIOD to PeriodFieldHandler::class,
).also {
    // every type must have a handler unless it is listed here
    val unsupportedTypes =
        FieldType.values()
            .subtract(it.keys)
            .subtract(
                setOf(
                    FieldType.LINK,
                    FieldType.PARENT,
                    FieldType.COMMENT,
                    FieldType.ATTACHMENT,
                    FieldType.WORK_ITEM,
                    FieldType.TAG,
                    FieldType.PROJECT,
                    FieldType.REFERENCE,
                    FieldType.BOOLEAN
                )
            )
    // This check runs when the map is initialized, so a handler missing for any type outside the
    // excluded set fails as soon as this file's top-level values are first loaded.
    if (unsupportedTypes.isNotEmpty()) {
        throw UnsupportedOperationException("No handlers defined for types ${unsupportedTypes.joinToString()}")
    }
}

/**
 * An id that differs only in letter case still matches; an unknown id gives null.
 */
fun findPredefinedField(fieldId: String): PredefinedField? =
    PredefinedField.values().firstOrNull { it.fieldId.equals(fieldId, ignoreCase = true) }

/**
 * The cast to FieldHandler<V> is not checked at runtime because of type erasure, so V is taken
 * from the caller as given.
 */
@Suppress("UNCHECKED_CAST")
fun <V : FieldValue> createFieldHandler(fieldId: String, fieldType: FieldType): FieldHandler<V> =
    getFieldHandler(fieldId, fieldType) as FieldHandler<V>

@Suppress("UNCHECKED_CAST")
fun <V : FieldValue> createPredefinedFieldHandler(fieldId: String): FieldHandler<V> {
    // An id that is not predefined is rejected here. A predefined field with no entry in
    // PER_FIELD_HANDLERS fails further on with a different exception.
    val field = findPredefinedField(fieldId)
        ?: throw IllegalArgumentException("Not predefined field id $fieldId")
    // Each call reflectively builds a new handler instance.
    return (PER_FIELD_HANDLERS[field]?.java?.getDeclaredConstructor()?.newInstance() as FieldHandler<V>?)
        ?: throw UnsupportedOperationException("Unknown field $fieldId")
}

fun getFieldHandler(fieldId: String, fieldType: FieldType): FieldHandler<*> {
    val field = findPredefinedField(fieldId)
    // A predefined id with no per-field handler throws here and does not fall back to the type
    // table.
    val perField = if (field != null) (PER_FIELD_HANDLERS[field]?.java?.getDeclaredConstructor()?.newInstance() as FieldHandler<*>? ?: throw UnsupportedOperationException(
        "Unknown field $fieldId"
    )
            ) else null
    // Only ids that are not predefined reach the type lookup. For example, a field of type INTEGER
    // gets an IntegerFieldHandler built with its field id.
    return perField ?: (PER_TYPE_HANDLERS[fieldType] ?: throw IllegalArgumentException("Unknown field type $fieldType"))
        .let { type ->
            try {
                // getConstructor finds only public constructors, so handlers in the type table
                // need a public constructor that takes just the field id.
                type.java.getConstructor(String::class.java).newInstance(fieldId) as FieldHandler<*>
            } catch (e: Throwable) {
                // Any construction failure is rethrown with the field and type attached, and the
                // original cause is kept.
                throw IllegalArgumentException("Failed to construct Field handler for field '$fieldId' and type $fieldType", e)
            }
        }
}

/**
 * DATE_AND_TIME is spelled out in words and simple types give the bare type name. Other types with
 * typeName T become T[*] when multi is true and T[1] when it is false.
 */
fun FieldType.ytfy(multi: Boolean) =
    if (this == FieldType.DATE_AND_TIME)
        "date and time"
    else if (this.simple)
        this.typeName
    else if (multi)
        "${this.typeName}[*]"
    else
        "${this.typeName}[1]"

/**
 * Keeps the same wording for DATE_AND_TIME as ytfy, but never adds a cardinality suffix.
 */
fun FieldType.ytfyWithoutCardinality(): String {
    return if (FieldType.DATE_AND_TIME == this) {
        "date and time"
    } else {
        typeName
    }
}

/**
 * Removes the cardinality suffix, so a type name such as "enum[*]" becomes "enum"; a name without
 * "[" is returned whole.
 */
val XdCustomFieldPrototype.simpleType: String get() = type.name.substringBefore("[")
val XdProjectCustomField.fieldType: FieldType
    get() {
        val ytFieldType = prototype.simpleType
        // The base type name, without its cardinality, is looked up. A name that maps to no
        // FieldType throws instead of returning null.
        val type = findType(ytFieldType)
        return type ?: throw IllegalArgumentException("Unknown project field type $ytFieldType")
    }
