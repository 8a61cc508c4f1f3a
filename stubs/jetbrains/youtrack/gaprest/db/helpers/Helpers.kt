// Stand-in for the host's REST link delegates (jetbrains.youtrack.gaprest.db.helpers).
package jetbrains.youtrack.gaprest.db.helpers

import jetbrains.gap.resource.metadata.DelegateBuilder
import jetbrains.gap.resource.metadata.PropertyDelegate
import jetbrains.gap.resource.metadata.delegate
import jetbrains.youtrack.gaprest.db.DatabaseEntity
import jetbrains.youtrack.gaprest.db.XodusDatabase
import kotlin.reflect.KProperty

/** A to-one link of the wrapped store entity, under the property's name, served as REST entities of the class. */
fun <T : DatabaseEntity> directed(clazz: Class<T>): DelegateBuilder<DatabaseEntity, T?> = delegate {
    object : PropertyDelegate<DatabaseEntity, T?>() {
        @Suppress("UNCHECKED_CAST")
        override fun getValue(thisRef: DatabaseEntity, property: KProperty<*>): T? {
            val stored = thisRef.storeEntity ?: return thisRef.localValues[property.name] as T?
            return stored.getLink(property.name)?.let { XodusDatabase.wrap(clazz, it) }
        }

        override fun setValue(thisRef: DatabaseEntity, property: KProperty<*>, value: T?) {
            val stored = thisRef.storeEntity
            if (stored == null) thisRef.localValues[property.name] = value else stored.setLink(property.name, value?.entity)
        }
    }
}
