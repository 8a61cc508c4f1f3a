/*
 * Shared import helpers that build localized IncorrectDataFormatException errors, read the bulk
 * size setting, replace forbidden characters, parse timestamps using the formats and time zone
 * stored in the import context, and pick unique names. Timestamp parsing and the unique-name
 * search report failure through createException, so callers get one exception type carrying a
 * localization key and its parameters.
 */
package jetbrains.youtrack.imports.misc

import jetbrains.charisma.main.config.ConfigurationParameter
import jetbrains.youtrack.core.l10n.Localization
import jetbrains.youtrack.core.l10n.LocalizationObject
import jetbrains.youtrack.core.persistent.MAX_NAME_LENGTH
import jetbrains.youtrack.imports.api.IncorrectDataFormatException
import jetbrains.youtrack.imports.runtime.TIMESTAMP_FORMATS_CTX_KEY
import jetbrains.youtrack.imports.runtime.TIME_ZONE_ID_CTX_KEY
import jetbrains.youtrack.imports.runtime.importContext
import jetbrains.youtrack.scripts.sandbox.Utils

private const val DEFAULT_BULK_SIZE = 50

private const val ALLOWED_UGLIFY_ATTEMPTS = 3

fun createException(cause: java.lang.Exception? = null, localizationObjectId: String, vararg params: Any?) =
        IncorrectDataFormatException(LocalizationObject(localizationObjectId, *params), cause)

/**
 * A developer message, when given, replaces only the default message; the localized message always
 * comes from the key and params.
 */
fun createComplexException(cause: java.lang.Exception? = null, developerMessage: String? = null, localizationObjectId: String, vararg params: Any?) =
        IncorrectDataFormatException(object : Localization {
            private val l10nDelegate: LocalizationObject = LocalizationObject(localizationObjectId, *params)

            override fun getDefaultMessage(): String = developerMessage ?: l10nDelegate.getDefaultMessage()

            override fun getLocalizedMessage(): String = l10nDelegate.getLocalizedMessage()
        }, cause)

/**
 * Read from configuration on every access; a non-numeric value or a failing lookup falls back to
 * 50.
 */
val bulkSize: Int get() {
    try {
        return Integer.parseInt(ConfigurationParameter.getParameter("jetbrains.youtrack.import.bulkSize", DEFAULT_BULK_SIZE.toString()))
    } catch (e: Exception) {
        return DEFAULT_BULK_SIZE
    }
}

/**
 * The chars go inside a regex character class, so "a:b/c" becomes "a-b-c", and a leading ^ turns
 * it into a negated class.
 */
fun unforbid(initial: String, chars: String = ":</>,", replacement: String = "-") = initial.trim().replace("[$chars]".toRegex(), replacement)

// Replaces every character except latin letters, digits and underscore
fun unforbidProjectKey(key: String): String = unforbid(key, "^A-Za-z0-9_", "_")

fun String.parseDateTimeStamp() = calculateWithFormats(this) { formats, timeZoneId -> Utils.toDateTimestamp(this, formats.toTypedArray<String>(), timeZoneId) }

fun String.parseTimeStamp() = calculateWithFormats(this) { formats, timeZoneId -> Utils.toUnixTimestamp(this, formats.toTypedArray<String>(), timeZoneId) }

/**
 * A missing format list or time zone raises IllegalArgumentException outside the try, so it is not
 * wrapped; any error from calculate becomes a localized exception naming the value and all
 * formats.
 */
private fun calculateWithFormats(value: String, calculate: (List<String>, String?) -> Long): Long {
    val formats = importContext.getObject(TIMESTAMP_FORMATS_CTX_KEY) as List<String>? ?: throw IllegalArgumentException("No time formats available in the context")
    val timeZoneId = importContext.getObject(TIME_ZONE_ID_CTX_KEY) as String? ?: throw IllegalArgumentException("No time zone id available in the context")
    try {
        return calculate(formats, timeZoneId)
    } catch (e: Exception) {
        throw createException(e, "Misc.Value_{0}_matches_neither_of_the_allowed_timestamp_formats_{1}", value, formats.joinToString())
    }
}


/**
 * The localized format error from parseTimeStamp becomes the cause of a second exception that
 * names what was being parsed.
 */
fun parseTimeStamp(valueDescription: String, timestamp: String): Long {
    try {
        return timestamp.parseTimeStamp()
    } catch (e: Exception) {
        throw createException(e, "Misc.{0}_can_not_be_parsed_as_a_timestamp", valueDescription)
    }
}

/**
 * Candidates are the trimmed name, then name_0 through name_3, since the loop runs while counter
 * is below 4; if all five are taken, the exception reports the original, untrimmed name.
 */
fun findUniqueName(name: String, entityType: String, isUnique: (String)->Boolean): String {
    val trimmedName = trim(name)
    if (isUnique(trimmedName)) {
        return trimmedName
    }
    var counter = 0
    while (counter < ALLOWED_UGLIFY_ATTEMPTS + 1) {
        val mangledName = trimmedName + "_" + counter
        if (isUnique(mangledName)) {
            return mangledName
        }
        counter++
    }
    throw createException(localizationObjectId = "Misc.Could_not_find_unique_name_for_a_{0}_Original_name_is_{1}", params = *arrayOf(entityType, name))
}

/**
 * Returns the same five candidates, in the same order, that findUniqueName tries.
 */
fun buildAllowedMangledNames(name: String): List<String>{
    val trimmedName = trim(name)
    return buildList {
        add(trimmedName)
        for (counter in 0..ALLOWED_UGLIFY_ATTEMPTS) {
            add(trimmedName + "_" + counter)
        }
    }
}

// Overlong names are cut shorter than the limit to leave room for a "_N" suffix
private fun trim(name: String): String {
    // Only names longer than MAX_NAME_LENGTH are cut, and then to 20 characters below that limit.
    return if (name.length > MAX_NAME_LENGTH) name.substring(0, MAX_NAME_LENGTH - 20) else name
}
