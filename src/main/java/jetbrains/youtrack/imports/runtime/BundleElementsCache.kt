/*
 * Two-level cache of bundle values, keyed first by project custom field and then by external name.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField

class BundleElementsCache {
    private val byForeignName = mutableMapOf<XdProjectCustomField, MutableMap<String, XdField>>()

    /**
     * The inner map is created on first use, and a repeated name replaces the earlier value.
     */
    operator fun set(field: XdProjectCustomField, externalName: String, xdValue: XdField) {
        val fieldCache = byForeignName.getOrPut(field) { mutableMapOf() }
        fieldCache[externalName] = xdValue
    }

    /**
     * Returns null when either the field or the name is unknown.
     */
    operator fun get(field: XdProjectCustomField, externalName: String) : XdField? {
        return byForeignName[field]?.get(externalName)
    }
}
