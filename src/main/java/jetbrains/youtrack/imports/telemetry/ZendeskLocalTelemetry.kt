/*
 * Keeps a counter of failed imports in the ZendeskLocalTelemetry bean and exposes it through its
 * JMX interface. Failures arrive through trackFailedImport and are counted unless the error
 * message carries the rate-limit marker.
 */
package jetbrains.youtrack.imports.telemetry

import java.util.concurrent.atomic.AtomicLong
import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.imports.telemetry.jmx.ZendeskIntegrationMBean
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component

@Component
@LocalScoped
class ZendeskLocalTelemetry : ZendeskIntegrationMBean {

    /**
     * AtomicLong keeps increments correct when several imports fail at once.
     */
    private var failures: AtomicLong = AtomicLong()

    override fun getFailedImports(): Long {
        return failures.get()
    }

    fun trackFailedImport(error: Throwable) {
        // A null message is counted, because the safe call yields null and null is not true.
        if (error.message?.contains(RATE_LIMITED_EXCEEDED_CODE) != true) {
            failures.incrementAndGet()
        }
    }

    companion object {
        // Marker in error messages of rate-limited imports; such failures are not counted
        private const val RATE_LIMITED_EXCEEDED_CODE = "[ZRLE]"
    }
}

/**
 * Resolved from the service locator on each access.
 */
val zendeskLocalTelemetry: ZendeskLocalTelemetry
    get() {
        return ServiceLocator.getBean()
    }
