/*
 * Binds imported bundle elements to the stored elements of one project custom field's bundle,
 * creating an element when nothing matches. findOrCreateXdEntity tries a shared cache keyed by
 * field and external id, then the bundle's children by external id, then a lookup by normalised
 * name, and only then creates an element under a unique normalised name. Each match or new element
 * is updated from the imported value and cached, so repeated calls for one external id end at the
 * cache. Subclasses supply per-element configuration, the entity type name and readable
 * descriptions.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.charisma.customfields.persistence.XdProjectCustomField
import jetbrains.charisma.customfields.persistence.fields.XdField
import jetbrains.charisma.customfields.persistence.fields.XdFieldBundle
import jetbrains.youtrack.core.persistent.MAX_NAME_LENGTH
import jetbrains.youtrack.imports.api.BundleElement
import jetbrains.youtrack.imports.misc.findUniqueName
import jetbrains.youtrack.imports.misc.unforbid
import jetbrains.youtrack.scripts.persistent.findManyInQueryByExternalId
import jetbrains.youtrack.scripts.persistent.setExternalId
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.firstOrNull
import kotlin.reflect.KMutableProperty0

abstract class ImportBinderXdBundleElement<E : BundleElement, X : XdField, B : XdFieldBundle<X>>(private val field: XdProjectCustomField) : ImportBinder<E, X> {
    override fun findOrCreateXdEntity(value: E): X? {
        val externalId = value.id
        val externalName = value.name
        // An empty name returns null before any lookup, so such a value is never bound, even when
        // its id is already cached.
        if (externalName.isEmpty()) {
            return null
        }

        val cachedElement = findCachedElement(externalId)
        if (cachedElement != null) {
            importDocumentFieldsLogger.trace {"Found cached ${getBindingInfo(value, cachedElement)} in ${field.info}" }
            // A cache hit is only updated; its external id and cache entry were set when it was
            // first bound.
            update(cachedElement, value)
            return cachedElement
        }

        val foundByExternalId = findByExternalId(externalId)
        if (foundByExternalId != null) {
            importDocumentFieldsLogger.trace { "Found by externalId ${getBindingInfo(value, foundByExternalId)} in ${field.info}" }
            update(foundByExternalId, value)
            putElementToCache(externalId, foundByExternalId)
            return foundByExternalId
        }

        val foundByName = findByName(externalName)
        if (foundByName != null) {
            importDocumentFieldsLogger.trace { "Found by name ${getBindingInfo(value, foundByName)} in ${field.info}" }
            update(foundByName, value)
            // Stamping the external id on a name match lets later lookups find this element by id
            // instead of by name.
            foundByName.setExternalId(externalId)
            putElementToCache(externalId, foundByName)
            return foundByName
        }

        val newElement = createBundleElement(externalName)
        update(newElement, value)
        newElement.setExternalId(externalId)
        newElement.ordinal = -1

        putElementToCache(externalId, newElement)
        importPersistenceLogger.debug { "Created bundle element ${getBindingInfo(value, newElement)} in ${field.info}" }
        return newElement
    }

    private fun findCachedElement(externalId: String): X? {
        // The unchecked cast relies on putElementToCache being the writer of this field's entries,
        // and it stores only X values.
        return schema.bundleElementsCache[field, externalId] as X?
    }

    private fun findByExternalId(externalId: String): X? {
        val bundle = field.bundle as B
        return (bundle.children as XdQuery<X>).findManyInQueryByExternalId(externalId).firstOrNull()
    }

    private fun findByName(externalName: String): X? {
        val normalisedName = normaliseName(externalName)
        val bundle = field.bundle as B
        return bundle.findElement(normalisedName)
    }

    private fun createBundleElement(externalName: String): X {
        val normalisedName = normaliseName(externalName)
        val bundle = field.bundle as B
        // For example, if the normalised name is already taken in the bundle, findUniqueName must
        // return another name that passes the check below.
        val uniqueName = bundle.findUniqueName(normalisedName)
        return bundle.createElement(uniqueName)
    }

    /**
     * Callers pass the external id here, so the key matches the one findCachedElement reads.
     */
    private fun putElementToCache(externalName: String, xdValue: X) {
        schema.bundleElementsCache[field, externalName] = xdValue
    }

    internal abstract fun X.configureElement(element: E, updateInfos: MutableList<UpdateInfo>)

    internal abstract val elementEntityType: String
    protected abstract val E.hr: String

    /**
     * A suggested name is accepted only when the bundle has no element with that name.
     */
    private fun B.findUniqueName(requestedNormalisedName: String) = findUniqueName(requestedNormalisedName, elementEntityType, { suggestedName: String ->
        findElement(suggestedName) == null
    })

    private fun update(target: X, value: E) {
        val updateInfos: MutableList<UpdateInfo> = mutableListOf()
        // archived goes through update, which skips a null value and keeps the stored flag, while
        // description goes through updateNullable, so a null description clears the stored one.
        target::archived.update(value.archived, updateInfos)
        target::description.updateNullable(value.description, updateInfos)
        target.configureElement(value, updateInfos)

        // The log line is written only when at least one attribute actually changed.
        if (updateInfos.isNotEmpty()) {
            importPersistenceLogger.debug { "Updated bundle element ${getBindingInfo(value, target)} in ${field.info}. Updates: ${updateInfos.joinToString()}" }
        }
    }

    internal inline fun <V> KMutableProperty0<V>.updateNullable(newValue: V, updatedInfo: MutableList<UpdateInfo>) {
        val oldValue = get()
        if (oldValue != newValue) {
            // Old and new values are kept as strings, so a null appears as "null" in the log.
            updatedInfo.add(UpdateInfo(name, oldValue.toString(), newValue.toString()))
            set(newValue)
        }
    }

    internal inline fun <V> KMutableProperty0<V>.update(newValue: V?, updatedInfo: MutableList<UpdateInfo>) {
        if (newValue == null) return
        val oldValue = get()
        if (oldValue != newValue) {
            updatedInfo.add(UpdateInfo(name, oldValue.toString(), newValue.toString()))
            set(newValue)
        }
    }

    /**
     * Renders as, for example, "archived(false->true)" in the joined update log.
     */
    data class UpdateInfo(val attributeName: String, val old: Any?, val new: Any?) {
        override fun toString(): String = "$attributeName($old->$new)"
    }

    protected abstract val X.info: String

    private fun getBindingInfo(source: E, target: X) = "${source.hr} -> ${target.info}"

    // Replaces forbidden symbols, collapses whitespace and cuts the name to the maximum allowed length.
    private fun normaliseName(externalName: String): String {
        // For a name without forbidden symbols, "Fix   it..now" becomes "Fix it__now"; the length
        // cut comes last, so the result never exceeds MAX_NAME_LENGTH.
        return unforbid(externalName).replace(Regex("\\s+"), " ").replace("..", "__").let {
            if (it.length > MAX_NAME_LENGTH) it.substring(0, MAX_NAME_LENGTH) else it
        }
    }
}
