/*
 * Turns raw import strings into typed field values, one parser per supported field kind. Each
 * constant also records whether it is simple, whether it may hold several values, and a type name
 * used in error text. Number, date and period parse failures go through couldNotParseSimpleType,
 * so the error names the field, the declared type and the bad value. isAssignableFrom is identity
 * by default; TEXT also accepts STRING and DATE also accepts DATE_AND_TIME.
 */
package jetbrains.youtrack.imports.api

import jetbrains.youtrack.imports.misc.createException
import jetbrains.youtrack.imports.misc.parseDateTimeStamp
import jetbrains.youtrack.imports.misc.parseTimeStamp
import org.joda.time.Period
import org.joda.time.PeriodType

/**
 * simple is true for scalar kinds and false for entity kinds; canBeMulti is true for every
 * non-simple constant except STATE.
 */
enum class FieldType(val simple: Boolean, val typeName: String, val canBeMulti: Boolean) {
    STRING(true, "string", false) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) = StringFieldValue(string)
    },
    TEXT(true, "text", false) {
        // A STRING value may go into a TEXT field, but not the reverse.
        override fun isAssignableFrom(anotherType: FieldType) = super.isAssignableFrom(anotherType) || anotherType == STRING
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) = TextFieldValue(string)
    },
    INTEGER(true, "integer", false) {
        override fun fieldValueFromString(string: String, fieldDescription: String) = try {
            // toInt rejects decimals and values outside the 32-bit range, so "1.5" or "3000000000"
            // both become a field-specific error.
            IntegerFieldValue(string.toInt())
        } catch (e: NumberFormatException) {
            throw couldNotParseSimpleType(e, string, fieldDescription)
        }
    },
    FLOAT(true, "float", false) {
        override fun fieldValueFromString(string: String, fieldDescription: String) = try {
            FloatFieldValue(string.toDouble())
        } catch (e: NumberFormatException) {
            throw couldNotParseSimpleType(e, string, fieldDescription)
        }
    },
    DATE(true, "date", false) {
        override fun fieldValueFromString(string: String, fieldDescription: String) = try {
            // Any exception from the date parser is caught, not only format errors, so all
            // failures are reported the same way.
            DateFieldValue(string.parseDateTimeStamp())
        } catch (e: Exception) {
            throw couldNotParseSimpleType(e, string, fieldDescription)
        }

        override fun isAssignableFrom(anotherType: FieldType) = super.isAssignableFrom(anotherType) || anotherType == DATE_AND_TIME
    },
    PERIOD(true, "period", false) {
        override fun fieldValueFromString(string: String, fieldDescription: String) = try {
            // Period.parse reads ISO-8601 text such as "PT2H30M".
            PeriodFieldValue(Period.parse(string))
        } catch (e: Exception) {
            // Not an ISO period: fall back to a duration in milliseconds
            try {
                // A plain number such as "9000000" is read as milliseconds; the cast picks the
                // PeriodType overload over the Chronology one, and null selects Joda's standard
                // fields.
                PeriodFieldValue(Period(string.toLong(), null as PeriodType?))
            } catch (e: NumberFormatException) {
                throw couldNotParseSimpleType(e, string, fieldDescription)
            }
        }
    },
    DATE_AND_TIME(true, "datetime", false) {
        override fun fieldValueFromString(string: String, fieldDescription: String) = try {
            DateTimeFieldValue(string.parseTimeStamp())
        } catch (e: Exception) {
            throw couldNotParseSimpleType(e, string, fieldDescription)
        }
    },
    STATE(false, "state", false) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                State(string)
    },
    OWNED(false, "ownedField", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                OwnedValue(string)
    },
    GROUP(false, "group", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                UserGroup(string, string)
    },
    USER(false, "user", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                User(string, string)
    },
    ENUM(false, "enum", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                EnumElement(string)
    },
    VERSION(false, "version", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                Version(string)
    },
    BUILD(false, "build", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                Build(string)
    },
    BOOLEAN(true, "boolean", false) {
        // toBoolean is true only for "true" in any letter case; any other text becomes false
        // rather than an error.
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                BooleanFieldValue(string.toBoolean())
    },
    LINK(false, "link", true) {
        override fun fieldValueFromString(string: String, fieldDescription: String): FieldValue {
            // The value must split on a single colon into two non-blank parts: "depends on:
            // ABC-12" gives LinkValue("depends on", DocumentInfo("ABC-12", "ABC-12")), while
            // "a:b:c" is rejected.
            val parts = string.split(":")
            if (parts.size == 2 && !parts[0].isBlank() && !parts[1].isBlank()) {
                return LinkValue(parts[0].trim(), parts[1].trim().let { DocumentInfo(it, it) })
            }

            throw createException(null, "Client.Value_{0}_of_{1}_has_invalid_format_Should_be_link_type_issue", string, fieldDescription)
        }
    },
    PARENT(false, "parent", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                ParentValue(DocumentInfo(string, string))
    },
    COMMENT(false, "comment", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                Comment(DUMB_ID, string, IMPORT_USER, 0)
    },
    ATTACHMENT(false, "attachment", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String): FieldValue {
            // One clock reading feeds both time arguments so they are equal.
            val now = System.currentTimeMillis()
            return Attachment(DUMB_ID, string, IMPORT_USER, now, IMPORT_USER, now, "text/plain")
        }
    },
    WORK_ITEM(false, "workItem", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                WorkItem(DUMB_ID, string, IMPORT_USER, 0, 0, IMPORT_USER, 0, string.toInt())
    },
    TAG(false, "tag", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                Tag(string, string, IMPORT_USER)
    },
    REFERENCE(false, "reference", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                Reference(string, string, string, null)
    },
    PROJECT(false, "project", true) {
        override fun fieldValueFromString(string: String, @Suppress("UNUSED_PARAMETER") fieldDescription: String) =
                ProjectValue(string, null, null, null, null)
    };

    open fun isAssignableFrom(anotherType: FieldType) = this == anotherType

    /**
     * Returns an exception rather than throwing it; callers throw it and pass the parse failure as
     * its cause.
     */
    fun couldNotParseSimpleType(e: Exception, string: String, fieldDescription: String): Exception =
            createException(e, "Client.Field_{0}_is_declared_as_{1}_but_its_value_is_{2}", fieldDescription, typeName, string)

    /**
     * fieldDescription is used only to build error messages.
     */
    abstract fun fieldValueFromString(string: String, fieldDescription: String): FieldValue
}
