/*
 * Checks FieldType's parsing of strings into each kind of field value, the errors raised on bad
 * input, the lookup of types by name and which types accept which. Date parsing reads its formats
 * and time zone from the current import context, so only that test runs inside inImportContext.
 */
package jetbrains.youtrack.imports.api

import jetbrains.youtrack.imports.inImportContext
import jetbrains.youtrack.imports.newImportConfiguration
import org.joda.time.Period
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FieldTypeTest {
    /**
     * Every parse names its field "field", which the error test then looks for in the message.
     */
    private fun parse(type: FieldType, value: String) = type.fieldValueFromString(value, "field")

    @Test
    fun `simple types parse their strings`() {
        assertEquals("s", (parse(FieldType.STRING, "s") as StringFieldValue).value)
        assertEquals("t", (parse(FieldType.TEXT, "t") as TextFieldValue).value)
        assertEquals(42, (parse(FieldType.INTEGER, "42") as IntegerFieldValue).value)
        assertEquals(1.5, (parse(FieldType.FLOAT, "1.5") as FloatFieldValue).value)
        // TRUE reads as true, so the comparison ignores case.
        assertEquals(true, (parse(FieldType.BOOLEAN, "TRUE") as BooleanFieldValue).value)
        // Text other than a form of true, such as yes, reads as false rather than failing.
        assertEquals(false, (parse(FieldType.BOOLEAN, "yes") as BooleanFieldValue).value)
    }

    @Test
    fun `a period is read as ISO text or as milliseconds`() {
        assertEquals(Period.parse("PT1H30M"), (parse(FieldType.PERIOD, "PT1H30M") as PeriodFieldValue).value)
        // 5400000 ms is 90 minutes, expected as a period of one hour and thirty minutes.
        assertEquals(Period.hours(1).plusMinutes(30), (parse(FieldType.PERIOD, "5400000") as PeriodFieldValue).value)
    }

    @Test
    fun `bad simple values are rejected with the field and type named`() {
        val e = assertThrows<IncorrectDataFormatException> { parse(FieldType.INTEGER, "1.5") }
        // The message must carry the field name, the type name integer and the rejected text.
        assertTrue(e.message!!.contains("field") && e.message!!.contains("integer") && e.message!!.contains("1.5"), e.message)
        // 3000000000 is above the Int maximum of 2147483647, so it is rejected rather than
        // wrapped.
        assertThrows<IncorrectDataFormatException> { parse(FieldType.INTEGER, "3000000000") }
        assertThrows<IncorrectDataFormatException> { parse(FieldType.FLOAT, "x") }
        assertThrows<IncorrectDataFormatException> { parse(FieldType.PERIOD, "soon") }
    }

    @Test
    fun `dates are read with the run's formats and time zone`() {
        inImportContext(newImportConfiguration()) { context ->
            context.setObject("timestampFormats", listOf("yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd"))
            context.setObject("timezone", "Europe/Berlin")
            assertEquals(1767225600000, (parse(FieldType.DATE_AND_TIME, "2026-01-01T00:00:00.000Z") as DateTimeFieldValue).value)
            // A date alone and a full timestamp are expected to give the same millisecond value.
            assertEquals(1767225600000, (parse(FieldType.DATE, "2026-01-01") as DateFieldValue).value)
            assertThrows<IncorrectDataFormatException> { parse(FieldType.DATE, "yesterday") }
        }
    }

    @Test
    fun `entity types are built from the string`() {
        assertEquals("Open", (parse(FieldType.STATE, "Open") as State).name)
        assertEquals("g", (parse(FieldType.GROUP, "g") as UserGroup).id)
        assertEquals("u", (parse(FieldType.USER, "u") as User).name)
        assertEquals("1.0", (parse(FieldType.VERSION, "1.0") as Version).id)
        // A work item's string is read as its duration, here 90.
        assertEquals(90, (parse(FieldType.WORK_ITEM, "90") as WorkItem).duration)
        assertEquals("a", (parse(FieldType.PARENT, "a") as ParentValue).target.id)
    }

    @Test
    fun `a link is type and issue separated by one colon`() {
        // Spaces around both parts are trimmed, and the issue text serves as both the target's id
        // and its key.
        val link = parse(FieldType.LINK, " depends on : ISS-1 ") as LinkValue
        assertEquals("depends on", link.linkName)
        assertEquals(DocumentInfo("ISS-1", "ISS-1"), link.target)
        // Two colons are rejected.
        assertThrows<IncorrectDataFormatException> { parse(FieldType.LINK, "a:b:c") }
        // A link name that is empty after trimming is rejected.
        assertThrows<IncorrectDataFormatException> { parse(FieldType.LINK, " :b") }
    }

    @Test
    fun `types are found by their names`() {
        assertEquals(FieldType.DATE_AND_TIME, findType("date and time"))
        assertEquals(FieldType.DATE_AND_TIME, findType("datetime"))
        assertEquals(FieldType.OWNED, findType("ownedField"))
        // A capitalised Integer finds no type.
        assertNull(findType("Integer"))
    }

    @Test
    fun `assignability widens one way`() {
        assertTrue(FieldType.TEXT.isAssignableFrom(FieldType.STRING))
        // The widening works only one way: TEXT accepts STRING, and STRING does not accept TEXT.
        assertTrue(!FieldType.STRING.isAssignableFrom(FieldType.TEXT))
        assertTrue(FieldType.DATE.isAssignableFrom(FieldType.DATE_AND_TIME))
    }
}
