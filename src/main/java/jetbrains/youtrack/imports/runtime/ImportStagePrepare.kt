/*
 * Prepares the client for import, then stores a time zone ID and a list of timestamp formats in
 * the import context for later stages to read.
 */
package jetbrains.youtrack.imports.runtime

import java.time.ZoneId
import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.api.Client
import jetbrains.youtrack.scripts.restricted.defaultTimeZoneId

internal object ImportStagePrepare : ImportStage {

    override val name: String
        get() = "Import preparation"

    override fun execute() {
        client.prepareToImport()
        val timeZoneId = client.getUserTimeZoneId()?.let { tzId ->
            try {
                // The ID is parsed only to validate it, and the original string is kept. A parse
                // failure yields null, so the default zone is used instead.
                ZoneId.of(tzId)
                tzId
            } catch (e: Exception) {
                importLogger.error(e) { "Time zone ID $tzId is incorrect, will use the default one ${transactional { defaultTimeZoneId }}" }
                null
            }
        } ?: transactional { defaultTimeZoneId }
        importContext.setObject(TIME_ZONE_ID_CTX_KEY, timeZoneId)
        // An empty list is treated like null, so the client's default formats replace it.
        val timestampFormats = client.getTimestampFormats()?.let { timeFormats -> timeFormats.toList().takeIf { it.isNotEmpty() } }?.also {
            importLogger.debug { "Retrieved timestamp formats are: ${it.joinToString()}" }
        } ?: Client.DEFAULT_TIME_FORMATS.also { defaultTimeFormats ->
            importLogger.debug { "Retrieved timestamp formats list is null or empty, using default: ${defaultTimeFormats.joinToString()}" }
        }
        importContext.setObject(TIMESTAMP_FORMATS_CTX_KEY, timestampFormats)
    }
}
