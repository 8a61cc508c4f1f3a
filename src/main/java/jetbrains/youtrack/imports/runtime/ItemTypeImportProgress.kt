/*
 * Holds the import progress of one item type and round-trips it as JSON through a named parameter
 * of the import context. persist writes three fields under contextKey: the last processed document
 * as an id/key map or null, the finished flag, and the start time. loadFromParameter reads the
 * same layout back and uses defaults for anything missing or of another type. Because paramName
 * becomes contextKey, a loaded progress persists to the key it was read from.
 */
package jetbrains.youtrack.imports.runtime

import jetbrains.youtrack.imports.api.DocumentInfo
import jetbrains.youtrack.imports.misc.readJsonObject
import jetbrains.youtrack.imports.misc.toJson
import jetbrains.youtrack.scripts.sandbox.AbstractEvaluationParameters
import jetbrains.youtrack.scripts.sandbox.Utils

/**
 * Import progress of an item type: the last processed document, whether the
 * initial import has finished and when the last import started.
 * It is stored as JSON in the import context parameter named by `contextKey`.
 */
class ItemTypeImportProgress (
        private val contextKey: String,
        var lastProcessed: DocumentInfo?,
        var initialImportFinished: Boolean,
        var lastImportStartTime: Long
) {

    /* Returns `lastImportStartTime` formatted using the first of the context's 'timestampFormats' in the context's 'timezone' */
    fun getFormattedLastImportStartTime(): String {
        // The context must hold a non-empty list whose first element is a String; an empty list or
        // a wrong type throws instead of falling back.
        val format: String = (importContext.getObject(TIMESTAMP_FORMATS_CTX_KEY) as List<*>).first() as String
        val timezoneId: String = importContext.getObject(TIME_ZONE_ID_CTX_KEY) as String
        return Utils.formatTimestamp(lastImportStartTime, format, timezoneId)
    }

    fun persist() {
        // Only the document's id and key are stored, which is all loadFromParameter needs to
        // rebuild a DocumentInfo.
        val docInfoJson = lastProcessed?.let {
            mapOf("id" to it.id, "key" to it.key)
        }
        val json = mapOf(
                "lastProcessed" to docInfoJson,
                "initialImportFinished" to initialImportFinished,
                "lastImportStartTime" to lastImportStartTime
        ).toJson()
        importContext.parameters.saveValue(contextKey, json)
    }

    override fun toString(): String {
        return "ItemTypeImportProgress(lastProcessed=$lastProcessed, initialImportFinished=$initialImportFinished, lastImportStartTime=$lastImportStartTime)"
    }

    companion object {
        fun loadFromParameter(paramName: String, defaultStartTime: Long): ItemTypeImportProgress {
            // Reads from importContext.parameters, the same store that persist writes to.
            return loadFromParameter(importContext.parameters, paramName, defaultStartTime)
        }

        fun loadFromParameter(parameters: AbstractEvaluationParameters, paramName: String, defaultStartTime: Long): ItemTypeImportProgress {
            val json = parameters.loadValue(paramName)
            if (json != null) {
                val jsonObject = json.toString().readJsonObject()
                if (jsonObject != null) {
                    val lastProcessedJson: Map<String, *>? = jsonObject["lastProcessed"] as? Map<String, *>
                    val lastProcessed: DocumentInfo?
                    lastProcessed = if (lastProcessedJson != null) {
                        // Throws if either id or key is missing or is not a String, instead of
                        // dropping the stored progress.
                        DocumentInfo(lastProcessedJson["id"] as String, lastProcessedJson["key"] as String)
                    } else {
                        null
                    }
                    val initialImportFinished: Boolean = jsonObject["initialImportFinished"] as? Boolean ?: false
                    // An absent value, or one that is not a Long, gives defaultStartTime, so a
                    // partial record still loads.
                    val lastImportStartTime: Long = jsonObject["lastImportStartTime"] as? Long ?: defaultStartTime
                    return ItemTypeImportProgress(paramName, lastProcessed, initialImportFinished, lastImportStartTime)
                }
            }
            // With no stored or readable value, the progress starts from defaultStartTime.
            return ItemTypeImportProgress(paramName, null, false, defaultStartTime)
        }
    }
}
