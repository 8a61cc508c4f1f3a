// Stand-in for the host's readers of script results: typed properties of GraalVM values and Rhino objects, by path.
package jetbrains.youtrack.scripts.persistent

import org.graalvm.polyglot.Value
import org.mozilla.javascript.NativeArray
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined
import org.mozilla.javascript.Wrapper

/** A script result lacks a property or holds one of another type than expected. */
class ScriptOutputPropertyException(
    val property: String,
    val expectedTypes: String,
    val expectedClasses: Array<Class<*>>? = null,
    val actual: Any? = null,
    cause: Throwable? = null
) : RuntimeException("Property '$property' of the script's result should be of type $expectedTypes" +
    (actual?.let { ", got $it" } ?: ""), cause)

/*
 * A path such as "{Project with key A}.fields[2].name" names the property by its last segment
 * ("name") and the rest locates the object for error messages.
 */
private fun propertyName(path: String): String = path.substringAfterLast('.')

/** The property's value, or null when it is missing, null or undefined. */
private fun member(o: Any, name: String): Any? = when (o) {
    is Value -> if (o.hasMembers()) o.getMember(name)?.takeUnless { it.isNull } else null
    is Scriptable -> ScriptableObject.getProperty(o, name).takeUnless { it == Scriptable.NOT_FOUND || it is Undefined }
    else -> throw IllegalArgumentException("Not a script object: $o")
}

private fun boxed(c: Class<*>): Class<*> = c.kotlin.javaObjectType

/** The value as an instance of the class, or null when it is not of that kind. */
private fun convert(v: Any, target: Class<*>): Any? {
    val c = boxed(target)
    if (v is Value) {
        return when {
            c == Value::class.java -> v
            c == String::class.java -> if (v.isString) v.asString() else null
            c == java.lang.Long::class.java -> if (v.isNumber && v.fitsInLong()) v.asLong() else null
            c == java.lang.Integer::class.java -> if (v.isNumber && v.fitsInInt()) v.asInt() else null
            c == java.lang.Double::class.java -> if (v.isNumber) v.asDouble() else null
            c == java.lang.Boolean::class.java -> if (v.isBoolean) v.asBoolean() else null
            c == Iterable::class.java || c == List::class.java ->
                if (v.hasArrayElements()) (0 until v.arraySize).map { v.getArrayElement(it) } else null
            c == Any::class.java -> when {
                v.isString -> v.asString()
                v.isNumber -> if (v.fitsInLong()) v.asLong() else v.asDouble()
                v.isBoolean -> v.asBoolean()
                v.isHostObject -> v.asHostObject<Any>()
                else -> v
            }
            v.isHostObject -> v.asHostObject<Any>().takeIf { c.isInstance(it) }
            else -> null
        }
    }
    val plain = if (v is Wrapper && !c.isInstance(v)) v.unwrap() else v
    return when {
        c == String::class.java -> (plain as? CharSequence)?.toString()
        c == java.lang.Long::class.java -> (plain as? Number)?.toLong()
        c == java.lang.Integer::class.java -> (plain as? Number)?.toInt()
        c == java.lang.Double::class.java -> (plain as? Number)?.toDouble()
        c == Iterable::class.java || c == List::class.java -> (plain as? NativeArray)?.toList()
        else -> plain.takeIf { c.isInstance(it) }
    }
}

private fun read(o: Any, path: String, types: String, classes: Array<out Class<*>>): Any? {
    val v = member(o, propertyName(path)) ?: return null
    return classes.firstNotNullOfOrNull { convert(v, it) }
        ?: throw ScriptOutputPropertyException(path, types, arrayOf(*classes), v)
}

private fun readRequired(o: Any, path: String, types: String, classes: Array<out Class<*>>): Any =
    read(o, path, types, classes) ?: throw ScriptOutputPropertyException(path, types, arrayOf(*classes))

/** Strings as they are; numbers and booleans as their text. */
private fun readString(o: Any, path: String): String? =
    when (val v = member(o, propertyName(path))) {
        null -> null
        is Value -> if (v.isString) v.asString() else if (v.isNumber || v.isBoolean) v.toString()
            else throw ScriptOutputPropertyException(path, "string", actual = v)
        is CharSequence, is Boolean -> v.toString()
        is Number -> if (v.toDouble() == Math.floor(v.toDouble())) v.toLong().toString() else v.toString()
        else -> throw ScriptOutputPropertyException(path, "string", actual = v)
    }

@Suppress("UNCHECKED_CAST")
fun <T> Value.getProperty(path: String, types: String, vararg classes: Class<out T>): T? = read(this, path, types, classes) as T?

@Suppress("UNCHECKED_CAST")
fun <T> Scriptable.getProperty(path: String, types: String, vararg classes: Class<out T>): T? = read(this, path, types, classes) as T?

inline fun <reified T : Any> Value.getProperty(path: String): T? = getProperty(path, T::class.java.simpleName, T::class.java)

@Suppress("UNCHECKED_CAST")
fun <T> Value.getRequiredProperty(path: String, types: String, vararg classes: Class<out T>): T = readRequired(this, path, types, classes) as T

@Suppress("UNCHECKED_CAST")
fun <T> Scriptable.getRequiredProperty(path: String, types: String, vararg classes: Class<out T>): T = readRequired(this, path, types, classes) as T

@Suppress("UNCHECKED_CAST")
fun <T> getRequiredProperty(no: Any, path: String, types: String, vararg classes: Class<out T>): T = readRequired(no, path, types, classes) as T

fun Value.string(path: String): String? = readString(this, path)

fun Scriptable.string(path: String): String? = readString(this, path)

fun string(no: Any, path: String): String? = readString(no, path)

fun Value.requiredString(path: String): String = readString(this, path) ?: throw ScriptOutputPropertyException(path, "string")

fun Scriptable.requiredString(path: String): String = readString(this, path) ?: throw ScriptOutputPropertyException(path, "string")

/** The first of the two properties that is set, or null. */
fun Value.requiredOptionalNullableString(path: String, alternativePath: String): String? =
    readString(this, path) ?: readString(this, alternativePath)

fun Scriptable.requiredOptionalNullableString(path: String, alternativePath: String): String? =
    readString(this, path) ?: readString(this, alternativePath)

fun requiredOptionalNullableString(no: Any, path: String, alternativePath: String): String? =
    readString(no, path) ?: readString(no, alternativePath)

/** The first of the two properties that is set; one of them must be. */
fun Value.requiredOptionalString(path: String, alternativePath: String): String =
    requiredOptionalNullableString(path, alternativePath) ?: throw ScriptOutputPropertyException("$path|$alternativePath", "string")

fun Scriptable.requiredOptionalString(path: String, alternativePath: String): String =
    requiredOptionalNullableString(path, alternativePath) ?: throw ScriptOutputPropertyException("$path|$alternativePath", "string")

fun Value.getBooleanProperty(path: String): Boolean? = getProperty(path, "boolean", Boolean::class.java)

fun Scriptable.getBooleanProperty(path: String): Boolean? = getProperty(path, "boolean", Boolean::class.java)

fun getBooleanProperty(no: Any, path: String): Boolean? = read(no, path, "boolean", arrayOf(Boolean::class.java)) as Boolean?

fun Value.getLongProperty(path: String): Long? = getProperty(path, "number", Long::class.java)

fun Scriptable.getLongProperty(path: String): Long? = getProperty(path, "number", Long::class.java)
