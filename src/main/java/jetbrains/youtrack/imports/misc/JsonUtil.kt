/*
 * Jackson-based helpers that write values to JSON text and read JSON text back into untyped maps
 * and lists, creating a fresh ObjectMapper on each call; project parsing builds on the array
 * reader.
 */
package jetbrains.youtrack.imports.misc

import com.fasterxml.jackson.databind.ObjectMapper
import jetbrains.charisma.main.isNotEmpty
import jetbrains.youtrack.imports.api.ProjectInfo

fun Map<String, *>.toJson(): String = ObjectMapper().writeValueAsString(this)

fun Iterable<Any>.toJson(): String = ObjectMapper().writeValueAsString(this)

fun toJson(value: Any): String = ObjectMapper().writeValueAsString(value)

fun String.readJsonObject(): Map<*, *>? = ObjectMapper().readValue(this, HashMap<String, Any>().javaClass) as Map<*, *>?

fun String.readJsonArray(): List<*>? = ObjectMapper().readValue(this, ArrayList<Any>().javaClass) as List<*>?

@JvmName("readJsonObjects")
fun readJsonArray(text: String): List<Map<*, *>>? = text.readJsonArray()?.map { it as Map<*, *> }

@JvmName("readProjectsOf")
fun readProjects(text: String): List<ProjectInfo>? = text.readProjects()

/**
 * Every element must be an object whose id, key and name are strings, or the cast throws; an empty
 * array yields null rather than an empty list.
 */
fun String.readProjects(): List<ProjectInfo>? {
    return readJsonArray()
            ?.map {it as Map<*, *>}
            ?.map {ProjectInfo(it["id"] as String, it["key"] as String, it["name"] as String)}
            ?.takeIf { it.isNotEmpty() }
}
