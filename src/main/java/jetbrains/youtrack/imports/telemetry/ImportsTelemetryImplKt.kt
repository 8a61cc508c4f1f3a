@file:JvmName("ImportsTelemetryImplKt")

package jetbrains.youtrack.imports.telemetry

import jetbrains.youtrack.spring.runtime.ServiceLocator

/**
 * Looks up the Spring bean on every call, so this works from code that cannot take injection.
 */
val importsTelemetry: ImportsTelemetry get() {
    return ServiceLocator.getBean<ImportsTelemetryImpl>()
}
