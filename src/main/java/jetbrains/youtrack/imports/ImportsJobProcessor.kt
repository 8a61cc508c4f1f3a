/*
 * Defines the local job processor that runs import jobs, the setting that sizes its thread pool,
 * and a lookup that fetches the processor from Spring. The processor hands its
 * ImportsJobThreadPool to the base class, and that pool takes its size from maxPoolSize.
 */
package jetbrains.youtrack.imports

import jetbrains.youtrack.core.annotations.LocalScoped
import jetbrains.youtrack.core.configuration.IntParameter
import jetbrains.youtrack.core.job.AbstractLocalJobProcessor
import jetbrains.youtrack.core.job.LocalJob
import jetbrains.youtrack.core.util.number.orMin
import jetbrains.youtrack.spring.runtime.ServiceLocator
import org.springframework.stereotype.Component
import java.util.Locale

@Component
@LocalScoped
class ImportsJobProcessor(threadPool: ImportsJobThreadPool) : AbstractLocalJobProcessor<LocalJob>(threadPool)

/**
 * The value is read from this configuration key. By default it is the processor count divided by
 * 20 with integer division, so 8 processors give 0 before orMin(2) is applied.
 */
internal val maxPoolSize = IntParameter.fromConfig("jetbrains.youtrack.imports.threads") {
    (Runtime.getRuntime().availableProcessors() / 20).orMin(2)
}

val importsJobProcessor: ImportsJobProcessor
    get() {
        val name = ImportsJobProcessor::class.java.simpleName
        // Lowercasing the first letter turns ImportsJobProcessor into importsJobProcessor, which
        // is the default name Spring gives a @Component bean.
        return ServiceLocator.getBean(name.take(1).lowercase(Locale.ROOT) + name.drop(1)) as ImportsJobProcessor
    }
