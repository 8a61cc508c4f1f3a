/*
 * Receives reports of failed import runs so they can be recorded as telemetry.
 */
package jetbrains.youtrack.imports.telemetry

import jetbrains.youtrack.imports.persistence.XdImportConfiguration

interface ImportsTelemetry {
    fun trackFailedImport(config: XdImportConfiguration, error: Throwable)
}
