@file:JvmName("ZendeskLocalTelemetryKt")

package jetbrains.youtrack.imports.telemetry

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Resolved from the service locator on each access, never cached here.
 */
val zendeskLocalTelemetry: ZendeskLocalTelemetry
    get() {
        return ServiceLocator.getBean()
    }
