// Stand-in for the host's custom field types: a type is named by its value type and cardinality, such as "enum[*]".
package jetbrains.charisma.customfields.plugin

import jetbrains.charisma.customfields.persistence.XdProjectCustomField

/** V is the value type, F the kind of project field the type makes. */
class CustomFieldType<V, F : XdProjectCustomField>(val name: String) {
    /** The type name without cardinality: "enum" for "enum[*]". */
    val valueTypeName: String get() = name.substringBefore("[")
    val isMulti: Boolean get() = name.endsWith("[*]")
    /** A simple type holds plain values (strings, numbers, dates), not entities. */
    val isSimple: Boolean get() = '[' !in name

    override fun toString() = name
}

class CustomFieldTypesManager {
    private val simpleTypes = listOf("string", "text", "integer", "float", "date", "date and time", "period", "boolean")
    private val entityTypes = listOf("enum", "state", "version", "build", "ownedField", "user", "group")
    private val types: Map<String, CustomFieldType<*, *>> =
        (simpleTypes + entityTypes.flatMap { listOf("$it[1]", "$it[*]") }).associateWith { CustomFieldType<Any, XdProjectCustomField>(it) }

    fun getType(name: String): CustomFieldType<*, *> = types[name] ?: throw IllegalArgumentException("Unknown custom field type $name")

    val allTypes: Collection<CustomFieldType<*, *>> get() = types.values
}

val customFieldTypesManager = CustomFieldTypesManager()
