/*
 * Checks the JSON helpers: project lists round-trip through toJson and readProjects, an empty
 * array reads as null, a project without a key fails with NullPointerException, and readJsonObject
 * accepts only a JSON object.
 */
package jetbrains.youtrack.imports.misc

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class JsonUtilTest {
    @Test
    fun `projects are read back from the json they were written to`() {
        val json = listOf(mapOf("id" to "1", "key" to "P", "name" to "Project")).toJson()
        val projects = json.readProjects()!!
        assertEquals(listOf(Triple("1", "P", "Project")), projects.map { Triple(it.id, it.key, it.name) })
    }

    @Test
    fun `an empty project list reads as null`() {
        assertNull("[]".readProjects())
    }

    @Test
    fun `a project without a key is rejected`() {
        assertThrows<NullPointerException> { """[{"id": "1", "name": "n"}]""".readProjects() }
    }

    @Test
    fun `an object is read from json and a non-object is rejected`() {
        // The map comparison passes only if the number comes back as an Int equal to 1, not as
        // another numeric type.
        assertEquals(mapOf("a" to 1), mapOf("a" to 1).toJson().readJsonObject())
        assertThrows<Exception> { "[1]".readJsonObject() }
    }
}
