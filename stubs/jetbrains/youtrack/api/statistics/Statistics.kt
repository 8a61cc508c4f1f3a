// Stand-in for the host's usage statistics: counts of the logged features.
package jetbrains.youtrack.api.statistics

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

interface StatisticsProvider {
    val featureId: String
    val action: String
}

data class StatisticsFeatureDescription(override val featureId: String, override val action: String) : StatisticsProvider

class StatisticsService {
    private val serverEvents = ConcurrentHashMap<Pair<String, String>, AtomicLong>()
    private val instanceCounters = ConcurrentHashMap<Pair<String, String>, AtomicLong>()

    fun logServerEvent(provider: StatisticsProvider) {
        serverEvents.computeIfAbsent(provider.featureId to provider.action) { AtomicLong() }.incrementAndGet()
    }

    fun incForInstance(feature: StatisticsFeatureDescription) {
        instanceCounters.computeIfAbsent(feature.featureId to feature.action) { AtomicLong() }.incrementAndGet()
    }

    fun getServerEventCount(provider: StatisticsProvider): Long = serverEvents[provider.featureId to provider.action]?.get() ?: 0

    fun getInstanceCount(feature: StatisticsFeatureDescription): Long = instanceCounters[feature.featureId to feature.action]?.get() ?: 0
}

val statisticsService = StatisticsService()
