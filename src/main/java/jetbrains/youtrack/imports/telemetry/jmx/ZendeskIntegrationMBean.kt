/*
 * Describes the management interface that Spring exports over JMX under the given type and name.
 * Its single getter is published as a counter metric.
 */
package jetbrains.youtrack.imports.telemetry.jmx

import jetbrains.youtrack.core.jmx.ManagedResourceName
import jetbrains.youtrack.core.jmx.ManagedResourceType
import org.springframework.jmx.export.annotation.ManagedMetric
import org.springframework.jmx.export.annotation.ManagedResource
import org.springframework.jmx.support.MetricType

@ManagedResource
@ManagedResourceType("Imports")
@ManagedResourceName("ZendeskIntegration")
interface ZendeskIntegrationMBean {

    @ManagedMetric(description = "Number of failed import attempts", metricType = MetricType.COUNTER)
    fun getFailedImports(): Long
}
