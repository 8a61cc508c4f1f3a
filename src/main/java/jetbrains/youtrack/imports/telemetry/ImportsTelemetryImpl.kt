/*
 * Sends failed-import reports to per-client telemetry. Inside a transaction it reads the
 * configuration's client entry name and forwards only failures of the one matching client to
 * ZendeskLocalTelemetry. Reports for any other client are dropped.
 */
package jetbrains.youtrack.imports.telemetry

import jetbrains.youtrack.core.transactional
import jetbrains.youtrack.imports.persistence.XdImportConfiguration
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Service

@Service
class ImportsTelemetryImpl : ImportsTelemetry {
    override fun trackFailedImport(config: XdImportConfiguration, error: Throwable) {
        // The client entry is a persistent link, so it is read inside a transaction.
        transactional {
            if (config.clientEntry.name == "zendesk-integration-client") {
                zendeskLocalTelemetry.trackFailedImport(error)
            }
        }
    }
}

/**
 * Looked up from the service locator on every read, not cached.
 */
val importsTelemetry: ImportsTelemetry get() {
    return ServiceLocator.getBean<ImportsTelemetryImpl>()
}
