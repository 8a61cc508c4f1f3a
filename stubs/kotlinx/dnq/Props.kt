// Stand-in for the entity store's property delegates (kotlinx.dnq): values live in the raw entity under the property's name.
package kotlinx.dnq

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** A property stored under dbName, or else under the Kotlin property's name. */
open class XdProperty<T>(private val dbName: String?, private val read: (Any?) -> T, private val blob: Boolean = false) :
    ReadWriteProperty<XdEntity, T> {
    override fun getValue(thisRef: XdEntity, property: KProperty<*>): T {
        val name = dbName ?: property.name
        return read(if (blob) thisRef.entity.getBlobString(name) else thisRef.entity.getProperty(name))
    }

    override fun setValue(thisRef: XdEntity, property: KProperty<*>, value: T) {
        val name = dbName ?: property.name
        when {
            value == null && blob -> thisRef.entity.deleteBlob(name)
            value == null -> thisRef.entity.deleteProperty(name)
            blob -> thisRef.entity.setBlobString(name, value as String)
            else -> thisRef.entity.setProperty(name, value as Comparable<*>)
        }
    }
}

private fun required(value: Any?): Any = value ?: throw IllegalStateException("Required property is not set")

/**
 * The trimmed argument is ignored in this stub, while in kotlinx.dnq it trims the text when the
 * property is set.
 */
fun xdStringProp(dbName: String? = null, trimmed: Boolean = false) = XdProperty(dbName, { it as String? })
/**
 * The unique and trimmed arguments are ignored here, while kotlinx.dnq enforces uniqueness when
 * the transaction flushes.
 */
fun xdRequiredStringProp(dbName: String? = null, unique: Boolean = false, trimmed: Boolean = false) = XdProperty(dbName, { required(it) as String })
fun xdBlobStringProp(dbName: String? = null) = XdProperty(dbName, { it as String? }, blob = true)
fun xdRequiredBlobStringProp(dbName: String? = null) = XdProperty(dbName, { required(it) as String }, blob = true)
fun xdBooleanProp(dbName: String? = null) = XdProperty(dbName, { it as Boolean? ?: false })
fun xdNullableBooleanProp(dbName: String? = null) = XdProperty(dbName, { it as Boolean? })
fun xdIntProp(dbName: String? = null) = XdProperty(dbName, { it as Int? ?: 0 })
fun xdNullableIntProp(dbName: String? = null) = XdProperty(dbName, { it as Int? })
fun xdLongProp(dbName: String? = null) = XdProperty(dbName, { it as Long? ?: 0L })
fun xdNullableLongProp(dbName: String? = null) = XdProperty(dbName, { it as Long? })
/**
 * The unique argument is ignored here as well.
 */
fun xdRequiredLongProp(dbName: String? = null, unique: Boolean = false) = XdProperty(dbName, { required(it) as Long })
fun xdDoubleProp(dbName: String? = null) = XdProperty(dbName, { it as Double? ?: 0.0 })
fun xdNullableDoubleProp(dbName: String? = null) = XdProperty(dbName, { it as Double? })
